/*
 * Tags raw Curve25519 bytes, such as those from Curve25519KeyPairGenerator, as a PrivateKey.
 */
package com.alneza.blen.utils.secure.curve25519;

import java.security.PrivateKey;

public final class Curve25519PrivateKey extends Curve25519Key implements PrivateKey {

    public Curve25519PrivateKey(byte[] key) {
        super(key);
    }
}
