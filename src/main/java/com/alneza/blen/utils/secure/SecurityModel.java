/*
 * Holds one secure session's keys: the phone's Curve25519 key pair, a shared key restored from the
 * keystore (skr) with its derived encryption key (ekr), and a shared key computed by ECDH with the
 * bridge (skc) with its encryption key (ekc). initSecurityModel creates the pair and restores skr
 * and ekr, and calculateSKc_EKc then needs that pair to compute skc and ekc. Both encryption keys
 * come from calculateEKUsingPBKDF2, which reads whichever shared key the flag selects, so that key
 * must be set first.
 */
package com.alneza.blen.utils.secure;

import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.curve25519.Curve25519;
import com.alneza.blen.utils.secure.curve25519.Curve25519KeyAgreement;
import com.alneza.blen.utils.secure.curve25519.Curve25519PublicKey;
import com.quavirex.nprotocol.CommonUtils;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

/**
 * Security Model for Secure connection
 */

public class SecurityModel {
    /**
     * Shared Key used to encrypt the connection
     */
    public byte[] skc;
    /**
     * Shared key restored from the keystore; null when no stored entry was found for the address.
     */
    public byte[] skr;
    /**
     * Encryption Key
     */
    public byte[] ekc;
    /**
     * Encryption key derived from skr; null whenever skr is null.
     */
    public byte[] ekr;
    /**
     * A Key Pair containing an ECDH private key and its corresponding public key for the Curve25519 elliptic curve.
     */
    public KeyPair keyPair;

    /**
     * Init SecurityModel
     * @return  SecurityModel
     */
    public static SecurityModel initSecurityModel(SMManager smManager, String bdAddress, boolean useTestKeys) {
        SecurityModel securityModel = new SecurityModel();
        securityModel.keyPair = SecureProtocolUtils.generateKeyPair(useTestKeys);

        if (smManager != null && bdAddress != null) {
            // Looks up the stored entry under the address as given plus "SKr", then under its
            // lowercased, colon-free form; for example, AA:BB:CC:DD:EE:FF becomes aabbccddeeffSKr.
            SKData skData = smManager.getSK(bdAddress + "SKr");
            if (skData == null) {
                skData = smManager.getSK(bdAddress.toLowerCase().replace(":", "") + "SKr");
            }

            // Without a stored entry, skr and ekr stay null and only the key pair is set.
            if (skData != null) {
                securityModel.skr = CommonUtils.hexStringToByteArray(SecureProtocolUtils.getSKFromKeyStore(skData.alias, skData.encData, skData.encIV));
                securityModel.ekr = securityModel.calculateEKUsingPBKDF2("0000000000000000", true);
            }
        }

        return securityModel;
    }

    /**
     * Derives a 16-byte encryption key from skr or skc. The hex MD5 of the shared key (32
     * characters) plus the label is hashed as hex to form the password, the hex of the shared key
     * is the salt, and PBKDF2 runs 128 iterations with a 128-bit output. The default label is 16
     * hex zeros, which is eight zero bytes. Returns null if PBKDF2 fails.
     */
    public byte[] calculateEKUsingPBKDF2(String label, boolean isSkrCalc) {
        String keyVersion, sk;
        byte[] hash;
        if (isSkrCalc) {
            hash = SecureProtocolUtils.MD5(skr);
            sk = CommonUtils.toHexString(skr);
        } else {
            hash = SecureProtocolUtils.MD5(skc);
            sk = CommonUtils.toHexString(skc);
        }
        keyVersion = CommonUtils.toHexString(hash);
        byte[] key = null;
        try {
            String password = SecureProtocolUtils.SHA256(keyVersion + label);
            key = CommonUtils.hexStringToByteArray(SecureProtocolUtils.generatePBKDF2Key
                    (password, sk, SecureProtocolUtils.PBKDF2OutputKeySize128, SecureProtocolUtils.PBKDF2OutputKeySize128));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Calculate Client Shared Key and  Encryption Key (label=0000000000000000)
     *
     * @param bridgePublicKey e.g. BA070A313B0A76704CEE20AEA6930754EE7E6AFF4F74C82533EAAF21043C605E
     * @return isSuccess
     */

    public boolean calculateSKc_EKc(String bridgePublicKey) {
        return this.calculateSKc_EKc(bridgePublicKey, "0000000000000000");
    }

    /**
     * Calculate Client Shared Key and key encryption key (EKc), label is used here
     *
     * @param bridgePublicKey e.g. BA070A313B0A76704CEE20AEA6930754EE7E6AFF4F74C82533EAAF21043C605E
     * @param label           e.g. 0000000000000000
     * @return true if it is calculated successfully , else false
     */
    public boolean calculateSKc_EKc(String bridgePublicKey, String label) {
        try {
            // ECDH runs between the phone's private key and the bridge public key. The raw secret
            // is then hashed, so skc is always 32 bytes.
            Curve25519KeyAgreement keyAgreement = new Curve25519KeyAgreement(keyPair.getPrivate());
            byte[] bridgePublicKeyBytes = CommonUtils.hexStringToByteArray(bridgePublicKey.toUpperCase());
            Curve25519PublicKey publicKey = new Curve25519PublicKey(bridgePublicKeyBytes);

            keyAgreement.doFinal(publicKey);

            SecretKey secretKey = keyAgreement.generateSecret(Curve25519.ALGORITHM);
            skc = SecureProtocolUtils.SHA256(secretKey.getEncoded());
            // ekc is derived only after skc is assigned, because calculateEKUsingPBKDF2 reads skc.
            ekc = this.calculateEKUsingPBKDF2(label, false);
            ILog.e("Phone Public : " + CommonUtils.toHexString(keyPair.getPublic().getEncoded()));
            ILog.e("Module/Bridge Public : " + bridgePublicKey.toUpperCase());
            return true;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached when a step in the try throws one of the two caught exceptions.
        return false;
    }
}
