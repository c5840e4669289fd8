package com.alneza.blen.utils.secure.curve25519;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

/**
 * One X25519 agreement: the own private key is given at construction, the other side's public
 * key to doFinal, and generateSecret returns the 32-byte shared secret.
 */
public class Curve25519KeyAgreement {

    private final byte[] mPrivateKey;
    private byte[] mSharedSecret;

    public Curve25519KeyAgreement(Key privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof Curve25519PrivateKey)) {
            throw new InvalidKeyException("Not a Curve25519 private key");
        }
        mPrivateKey = privateKey.getEncoded();
    }

    public void doFinal(Key publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof Curve25519PublicKey)) {
            throw new InvalidKeyException("Not a Curve25519 public key");
        }
        mSharedSecret = new byte[32];
        Curve25519.curve(mSharedSecret, mPrivateKey, publicKey.getEncoded());
    }

    public SecretKey generateSecret(String algorithm) throws NoSuchAlgorithmException {
        if (!Curve25519.ALGORITHM.equals(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        return new Curve25519SecretKey(mSharedSecret);
    }
}
