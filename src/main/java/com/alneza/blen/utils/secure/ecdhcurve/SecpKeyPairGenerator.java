package com.alneza.blen.utils.secure.ecdhcurve;

import java.security.KeyPair;
import java.security.SecureRandom;

public class SecpKeyPairGenerator {

    private SecureRandom mSecureRandom;

    public SecpKeyPairGenerator() {
        this(new SecureRandom());
    }

    /**
     * Every generated private key is drawn from this SecureRandom.
     */
    public SecpKeyPairGenerator(SecureRandom secureRandom) {
        mSecureRandom = secureRandom;
    }

    /**
     * Both arrays are KEY_SIZE bytes long, and only the private one is filled from mSecureRandom.
     */
    public KeyPair generateKeyPair() {
        byte[] privateKey = new byte[SecpKey.KEY_SIZE];
        mSecureRandom.nextBytes(privateKey);
        byte[] publicKey = new byte[SecpKey.KEY_SIZE];

        return new KeyPair(new SecpPublicKey(publicKey), new SecpPrivateKey(privateKey));
    }
}
