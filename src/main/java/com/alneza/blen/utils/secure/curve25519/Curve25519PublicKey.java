/*
 * Tags raw Curve25519 bytes, such as those from Curve25519KeyPairGenerator, as a PublicKey.
 */
package com.alneza.blen.utils.secure.curve25519;

import java.security.PublicKey;

public final class Curve25519PublicKey extends Curve25519Key implements PublicKey {

    public Curve25519PublicKey(byte[] key) {
        super(key);
    }
}
