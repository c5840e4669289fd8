/*
 * Makes Curve25519 key pairs. Thirty-two bytes from the SecureRandom become the private key, and
 * Curve25519.keygen receives them together with an empty 32-byte buffer for the public key.
 */
package com.alneza.blen.utils.secure.curve25519;

import java.security.KeyPair;
import java.security.SecureRandom;

public class Curve25519KeyPairGenerator {

    private SecureRandom mSecureRandom;

    public Curve25519KeyPairGenerator() {
        this(new SecureRandom());
    }

    public Curve25519KeyPairGenerator(SecureRandom secureRandom) {
        mSecureRandom = secureRandom;
    }

    public KeyPair generateKeyPair() {
        byte[] privateKey = new byte[32];
        mSecureRandom.nextBytes(privateKey);
        byte[] publicKey = new byte[32];

        byte[] signingKey = new byte[32];
        //do_keygen
        Curve25519.keygen(publicKey, signingKey, privateKey);

        // The wrappers keep these exact arrays, without copying them.
        return new KeyPair(new Curve25519PublicKey(publicKey), new Curve25519PrivateKey(privateKey));
    }
}
