/*
 * Creates a new AES-GCM key in the Android keystore on each call and encrypts UTF-8 text under it.
 * The caller must read getIv right after encryptText and store it with the ciphertext, because
 * DeCryptor needs both of them together with the alias.
 */
package com.alneza.blen.utils.secure;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Encrypts text under a fresh AES key made in the Android keystore under the given alias
 * (AES/GCM/NoPadding). The IV of the last encryption is kept for getIv.
 */
class EnCryptor {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private byte[] iv;

    EnCryptor() {
    }

    byte[] encryptText(final String alias, final String textToEncrypt)
            throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, IOException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            SignatureException, IllegalBlockSizeException, BadPaddingException {

        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the keystore cipher creates a random one at init.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias));

        // This must be read before the next call, which overwrites it; getIv returns null before
        // the first encryption.
        iv = cipher.getIV();

        // The result is the ciphertext followed by the 16-byte tag, so 3 bytes of text give 19
        // bytes.
        return cipher.doFinal(textToEncrypt.getBytes("UTF-8"));
    }

    /**
     * A key already under this alias is replaced.
     */
    private SecretKey getSecretKey(final String alias) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException {

        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);

        // The purposes, the GCM block mode and the absence of padding must agree with
        // TRANSFORMATION, or cipher.init rejects the key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());

        // Since each encryption makes a new key under the alias, data encrypted earlier under that
        // alias can no longer be decrypted.
        return keyGenerator.generateKey();
    }

    byte[] getIv() {
        return iv;
    }
}
