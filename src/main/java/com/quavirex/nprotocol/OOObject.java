package com.quavirex.nprotocol;

/**
 * Holds three public ints, set once in the constructor.
 */
public class OOObject
{
	public int ooOne;
	public int ooTwo;
	public int ooThree;

    public OOObject(int ooOne, int ooTwo, int ooThree)
    {
        this.ooOne = ooOne;
        this.ooTwo = ooTwo;
        this.ooThree = ooThree;
    }
}
