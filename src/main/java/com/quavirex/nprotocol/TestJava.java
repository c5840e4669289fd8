/*
 * Declares an empty static main that takes no arguments and does nothing.
 */
package com.quavirex.nprotocol;

public class TestJava {
    public static void main() {
    }
    
}
