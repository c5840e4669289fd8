/*
 * Wraps raw public-key bytes, such as the 65-byte uncompressed point from SecpKeyPairGenerator, as
 * an ECPublicKey; the bytes are read through the inherited getEncoded.
 */
package com.alneza.blen.utils.secure.ecdhcurve;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public final class SecpPublicKey extends SecpKey implements ECPublicKey{

    public SecpPublicKey(byte[] key) {
        super(key);
    }

    @Override
    public ECParameterSpec getParams() {
        return null;
    }

    @Override
    public ECPoint getW() {
        return null;
    }
}
