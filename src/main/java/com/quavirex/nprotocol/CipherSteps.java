package com.quavirex.nprotocol;

/**
 * One value for each of the cipher's three steps: the three operands, or the three operator codes.
 */
public class CipherSteps
{
	public int first;
	public int second;
	public int third;

    public CipherSteps(int first, int second, int third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
