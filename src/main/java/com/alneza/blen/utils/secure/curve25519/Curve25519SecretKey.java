/*
 * Tags raw Curve25519 bytes as a javax.crypto SecretKey under Curve25519.ALGORITHM.
 */
package com.alneza.blen.utils.secure.curve25519;

import javax.crypto.SecretKey;

public class Curve25519SecretKey extends Curve25519Key implements SecretKey {

    public Curve25519SecretKey(byte[] key) {
        super(key);
    }
}
