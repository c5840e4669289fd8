/*
 * Tags raw bytes as a javax.crypto SecretKey under algorithm "EC".
 */
package com.alneza.blen.utils.secure.ecdhcurve;

import javax.crypto.SecretKey;

public class SecpSecretKey extends SecpKey implements SecretKey {

    public SecpSecretKey(byte[] key) {
        super(key);
    }
}
