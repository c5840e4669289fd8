/*
 * Base for the Curve25519 key wrappers: it holds raw key bytes, reports Curve25519.ALGORITHM, and
 * hands back the stored array itself from getEncoded.
 */
package com.alneza.blen.utils.secure.curve25519;

import java.security.Key;

class Curve25519Key implements Key {
    private byte[] mKey;

    Curve25519Key(byte[] key) {
        mKey = key;
    }

    public String getAlgorithm() {
        return Curve25519.ALGORITHM;
    }

    public byte[] getEncoded() {
        return mKey;
    }

    public String getFormat() {
        return null;
    }
}
