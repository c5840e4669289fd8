/*
 * Base for the secp256r1 key wrappers: it holds raw key bytes, which getEncoded returns as they
 * were given, and reports algorithm "EC" with a null format.
 */
package com.alneza.blen.utils.secure.ecdhcurve;

import java.security.Key;

public class SecpKey implements Key {

    /**
     * Length in bytes of the private keys made by SecpKeyPairGenerator.
     */
    public static final int KEY_SIZE = 32;
    /**
     * Curve name that SecpKeyPairGenerator looks up in ECNamedCurveTable.
     */
    public static final String CURVE = "secp256r1";
    private byte[] mKey;

    SecpKey(byte[] key) {
        mKey = key;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public byte[] getEncoded() {
        return mKey;
    }

    public String getFormat() {
        return null;
    }
}
