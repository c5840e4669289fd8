/*
 * Wraps raw private-key bytes, such as the 32 random bytes from SecpKeyPairGenerator, as an
 * ECPrivateKey; the bytes are read through the inherited getEncoded.
 */
package com.alneza.blen.utils.secure.ecdhcurve;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public final class SecpPrivateKey extends SecpKey implements ECPrivateKey {

    public SecpPrivateKey(byte[] key) {
        super(key);
    }

    @Override
    public ECParameterSpec getParams() {
        return null;
    }

    @Override
    public BigInteger getS() {
        return null;
    }
}
