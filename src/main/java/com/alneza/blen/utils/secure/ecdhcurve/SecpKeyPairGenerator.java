package com.alneza.blen.utils.secure.ecdhcurve;

import org.bouncycastle.jce.ECNamedCurveTable;

import java.math.BigInteger;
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
     * The private key is KEY_SIZE bytes from mSecureRandom; the public key is its point on the
     * curve, uncompressed (65 bytes).
     */
    public KeyPair generateKeyPair() {
        byte[] privateKey = new byte[SecpKey.KEY_SIZE];
        mSecureRandom.nextBytes(privateKey);
        byte[] publicKey = ECNamedCurveTable.getParameterSpec(SecpKey.CURVE).getG().multiply(new BigInteger(1, privateKey)).getEncoded(false);

        return new KeyPair(new SecpPublicKey(publicKey), new SecpPrivateKey(privateKey));
    }
}
