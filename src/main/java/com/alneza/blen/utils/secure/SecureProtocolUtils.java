/*
 * Collects the static crypto and framing helpers for the secure link: Curve25519 key pair
 * creation, SHA-256, MD5, CRC-32 and XOR digests, hex-in and hex-out AES-128 wrappers, keystore
 * wrapping of shared keys, per-frame error classification and PBKDF2 derivation of the default
 * shared key. Several helpers take and return hex strings and convert through CommonUtils at each
 * boundary, so hex decoding and letter case matter to callers. No state is kept between calls. The
 * AES and keystore helpers catch their checked exceptions, print them and return null, while the
 * PBKDF2 methods declare theirs.
 */
package com.alneza.blen.utils.secure;

import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.curve25519.Curve25519KeyPairGenerator;
import com.alneza.blen.utils.secure.curve25519.Curve25519PrivateKey;
import com.alneza.blen.utils.secure.curve25519.Curve25519PublicKey;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.HexInt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Secure Protocol Utils
 *
 */
public class SecureProtocolUtils {

    /**
     * Returns the fixed pair built from the hex constants below when useTestKeys is true, so every
     * such run uses the same keys; otherwise it returns a freshly generated pair. The public key
     * is logged as hex in both cases.
     */
    public static KeyPair generateKeyPair(boolean useTestKeys) {
        Curve25519KeyPairGenerator keyGenerator;
        KeyPair keyPair;

        if (useTestKeys) {
            Curve25519PrivateKey privateKey = new Curve25519PrivateKey(
                    CommonUtils.hexStringToByteArray("77076D0A7318A57D3C16C17251B26645DF4C2F87EBC0992AB177FBA51DB92C2A"));
            Curve25519PublicKey publicKey = new Curve25519PublicKey(
                    CommonUtils.hexStringToByteArray("8520F0098930A754748B7DDCB43EF75A0DBF3A0D26381AF4EBA4A98EAA9B4E6A"));
            keyPair = new KeyPair(publicKey, privateKey);
        } else {
            keyGenerator = new Curve25519KeyPairGenerator();
            keyPair = keyGenerator.generateKeyPair();
        }
        ILog.d("Phone Public Key : " + CommonUtils.toHexString(keyPair.getPublic().getEncoded()));
        return keyPair;
    }

    /**
     * Returns the raw 32-byte SHA-256 digest of data.
     */
    public static byte[] SHA256(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(data);
        return md.digest();
    }

    /**
     * Unlike the byte overload, this one reads the input as hex and decodes it before hashing, and
     * returns the 32-byte digest as a 64-character hex string. Callers that concatenate hex fields
     * therefore hash the bytes those fields encode, not their characters.
     */
    public static String SHA256(String data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(CommonUtils.hexStringToByteArray(data));
        return CommonUtils.toHexString(md.digest());
    }

    /**
     * Returns the raw 16-byte MD5 digest; SecurityModel turns it into the key-version text used to
     * derive encryption keys.
     */
    public static byte[] MD5(byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(data);
        return md.digest();
    }

    /**
     * Returns the CRC-32 of the whole array as exactly eight hex digits.
     */
    public static String CRC32(byte[] data) {
        Checksum checksum = new CRC32();
        // update the current checksum with the specified array of bytes
        checksum.update(data, 0, data.length);
        // get the current checksum value
        long checksumValue = checksum.getValue();

        // The CRC fits in the low 32 bits of the long, but the hex text from HexInt can differ in
        // width, so it is normalised. Longer text keeps its last eight digits and shorter text is
        // left-padded with zeros; for example, a CRC of 0x1A2B gives four digits and gains four
        // zeros.
        String crc32 = HexInt.initHexIntFromLong(checksumValue).hexVal;
        if (crc32.length() > 8) {
            crc32 = crc32.substring(crc32.length() - 8);
        } else if (crc32.length() < 8) {
            int count = 8 - crc32.length();
            for (int i = 0; i < count; i++) {
                crc32 = "0" + crc32;
            }
        }
        return crc32;
    }


    /**
     * EXOR all bytes and return the result as HexString
     */
    public static final String checkSum(byte[] bytes2Check) {
        // XOR of every byte folds into one byte. An empty array yields 0, and {0x01, 0x03} yields
        // 0x02.
        byte checkSum = 0;
        for (byte dataByte : bytes2Check) {
            checkSum ^= dataByte;
        }
        return CommonUtils.toHexString(checkSum);
    }


    /**
     * Hex-decodes the ciphertext, decrypts it with AES128Cipher under key and returns the
     * plaintext as hex. Every listed failure is printed and yields null, so null means the
     * decryption did not succeed.
     */
    public static String decryptAES128(String dataHexString, byte[] key) {
        String decryptedDataStr = null;
        byte[] dataBytes = CommonUtils.hexStringToByteArray(dataHexString);

        try {
            byte[] decryptedDataBytes = AES128Cipher.decrypt(key, dataBytes);
            decryptedDataStr = CommonUtils.toHexString(decryptedDataBytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return decryptedDataStr;
    }

    /**
     * Works like decryptAES128: hex plaintext in, hex ciphertext out, and null on any caught
     * failure. The cut applied on return keeps 32 hex characters, which is 16 bytes, one AES-128
     * block.
     */
    public static String encryptAES128(String dataHexString, byte[] key) {
        String encryptedDataStr = null;
        byte[] dataBytes = CommonUtils.hexStringToByteArray(dataHexString);

        try {
            byte[] encryptedDataBytes = AES128Cipher.encrypt(key, dataBytes);
            encryptedDataStr = CommonUtils.toHexString(encryptedDataBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // Keep at most the first 32 hex characters
        return (encryptedDataStr != null) ?
                (encryptedDataStr.length() > 32) ? encryptedDataStr.substring(0, 32) : encryptedDataStr
                : null; // if something went wrong
    }


    /**
     * Encrypts SK through EnCryptor under the given alias and returns the ciphertext, IV and alias
     * as an SKData for the caller to keep. getSKFromKeyStore needs all three back to recover SK.
     * Any caught failure yields null.
     */
    public static SKData storeSKToKeyStore(String SK, String aliasForDefaultSK) {
        try {
            SKData skData = new SKData();
            EnCryptor enCryptor = new EnCryptor();
            skData.encData = enCryptor.encryptText(aliasForDefaultSK, SK);
            skData.encIV = enCryptor.getIv();
            skData.alias = aliasForDefaultSK;
            return skData;

        } catch (NoSuchAlgorithmException | NoSuchProviderException
                | KeyStoreException | IOException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            ILog.e("onClick() called with: " + e.getMessage());
        } catch (InvalidAlgorithmParameterException | SignatureException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of storeSKToKeyStore: DeCryptor uses the alias and IV to decrypt encData back to the
     * SK string. Returns null on any caught failure.
     */
    public static String getSKFromKeyStore(String alias, byte[] encData, byte[] encIv) {
        try {
            DeCryptor deCryptor = new DeCryptor();
            return deCryptor.decryptData(alias, encData, encIv);
        } catch (UnrecoverableEntryException | NoSuchAlgorithmException | KeyStoreException
                | NoSuchPaddingException | NoSuchProviderException | IOException |
                InvalidKeyException e) {
            e.printStackTrace();
            ILog.e("decryptData() called with: " + e.getMessage());
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans every frame and returns the NACK of the last frame that shows an error. A frame
     * without an error does not reset an earlier result, and an empty list yields _FF_NO_ERROR.
     */
    public static FrameModelSecure.NACKType checkForError(ArrayList<FrameModelSecure> frameModelSecureArrayList) {
        FrameModelSecure.NACKType nackType = FrameModelSecure.NACKType._FF_NO_ERROR;
        for (int i = 0; i < frameModelSecureArrayList.size(); i++) {
            FrameModelSecure model = frameModelSecureArrayList.get(i);
            // Within each frame the checks run in priority order, so a frame with a CRC error is
            // never tested for length or numbering.
            ILog.e("Checking for error : " + model.printModel());
            if (hasCRCError(model)) {
                nackType = FrameModelSecure.NACKType._01_NACK_CRC;
            } else if (hasDataLengthError(model)) {
                // An over-length public-key or NACK packet is reported as a length error; an
                // over-length packet of any other type is reported as a decryption failure.
                if (model.packetType == FrameModelSecure.PacketType._06_PT_PUBLIC_KEY_REGMODE ||
                        model.packetType == FrameModelSecure.PacketType._07_PT_PUBLIC_KEY_ACK_REGMODE ||
                        model.packetType == FrameModelSecure.PacketType._10_PT_NACK) {
                    nackType = FrameModelSecure.NACKType._05_NACK_DATA_LEN_ERROR;
                } else {
                    nackType = FrameModelSecure.NACKType._04_NACK_DECRYPTION_FAIL;
                }
            } else if (i + 1 != model.currentPacketNumber) {
                ILog.e("Setting _06_NACK_FRAME_COUNT_ERROR, i+1 = " + (i + 1) + ", model.currentPacketNumber :" + model.currentPacketNumber);
                nackType = FrameModelSecure.NACKType._06_NACK_FRAME_COUNT_ERROR;
            } else if (model.packetType == FrameModelSecure.PacketType._05_PT_APPLICATION_EVENT) {
                // Only the first frame of an application event has its data tested for a known
                // event code.
                if (model.currentPacketNumber == 1) {
                    if (!isValidProtocolData(model)) {
                        nackType = FrameModelSecure.NACKType._04_NACK_DECRYPTION_FAIL;
                    }
                }
            }
        }
        ILog.e("NACK type : " + nackType.name());
        return nackType;
    }

    public static boolean isValidProtocolData(FrameModelSecure model) {
        // The first two hex characters of the frame's valid data, one byte, are looked up as the
        // event code. The listed codes return true and any other code returns false.
        Events events = Events.getEventType(model.userData.validData.substring(0, 2));
        switch (events) {
            case _10_LOCK_OPERATION:
            case _11_GET_LOCK_STATUS:
            case _12_ADD_1_USER_CODE:
            case _13_DELETE_USER_CODE:
            case _15_GET_1_USER_CODE:
            case _16_SET_1_USER_CODE_STATUS:
            case _17_GET_1_USER_CODE_STATUS:
            case _18_SET_CONFIG_PARAMETERS:
            case _19_GET_CONFIG_PARAMETERS:
            case _1A_GET_BATTERY_LEVEL:
            case _1B_GET_PRODUCT_DATA:
            case _1C_GET_NO_OF_USER_SUPPORTED:
            case _1D_LOOP_TEST:
            case _22_GET_LOCK_SERIAL_NO:
            case _24_SET_CONFIG_PARAM_TO_DEFAULT:
            case _50_ADD_1_USER_CREDENTIAL:
            case _51_DELETE_1_USER_CREDENTIAL:
            case _54_GET_1_USER_CREDENTIAL:
            case _55_GET_NO_OF_CREDENTIAL_SUPPORTED:
            case _30_ALARM_REPORT:
            case _31_USER_ADDED:
            case _32_USER_DELETED:
            case _33_CONFIGURATION_REPORT:
            case _34_GET_TIME:
            case _52_USER_CREDENTIAL_ADDED:
            case _53_USER_CREDENTIAL_DELETED:
            case _56_ARM_REQUEST:
            case _57_USER_CREDENTIAL_UNLOCK:
            case _74_ALNEZA_EVENT:
                return true;
            default:
                return false;
        }
    }

    public static boolean hasDataLengthError(FrameModelSecure frameModelSecure) {
        // A valid data length of 16 or more counts as an error; 15 is the largest accepted value.
        return frameModelSecure.userData.validDataLenght > 15;
    }

    public static boolean hasCRCError(FrameModelSecure frameModelSecure) {
        // Only reports the flag already set on the model; no CRC is computed here.
        return frameModelSecure.hasChecksumError;
    }

    /**
     * Bit lengths for PBKDF2 output: 128 gives 16 bytes and 256 gives 32 bytes. The default-SK
     * derivation also passes the 128 constant as its iteration count.
     */
    public static final int PBKDF2OutputKeySize128 = 128;
    public static final int PBKDF2OutputKeySize256 = 256;

    /**
     * Generate a PBKDF2 Key
     *
     * @param password     password
     * @param salt         salt
     * @param iterateCount iterateCount
     * @param outputKeyLen outputKeyLen = 128 for 16 bytes Or 256 for 32 Bytes
     * @return a PBKDF2 Key
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws InvalidKeySpecException  InvalidKeySpecException
     */
    public static String generatePBKDF2Key(String password, String salt, int iterateCount, int outputKeyLen) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Both inputs are lowercased first, so hex text in either case derives the same key. The
        // salt is used as the bytes of its characters, not hex-decoded. The result is PBKDF2 with
        // HMAC-SHA1 at outputKeyLen/8 bytes, returned as hex.
        byte[] saltSrc = salt.toLowerCase().getBytes();
        char[] passwordChar = password.toLowerCase().toCharArray();
        return CommonUtils.toHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(passwordChar, saltSrc, iterateCount, outputKeyLen)).getEncoded());
    }

    /**
     * Get default Shared Key  sk = PBKDF2(salt = SHA256(module unique key), password = SHA256(phone address + module address + counter key))
     * <p>
     * iterateCount = 128; outputKeyLen = 256 for 32 Bytes
     *
     * @param keyModel keyModel
     * @return SharedKey
     * @throws InvalidKeySpecException  InvalidKeySpecException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     */
    public static String generateDefaultSK(KeyModel keyModel, SMManager smManager) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // The phone address from SMManager, the module address and the counter key form the
        // password, and the hashed module unique key is the salt.
        String phoneAddr = smManager.getBDAddress();
        String bdAddress = keyModel.module_bdaddr;
        String keyVersion = keyModel.counter_keys;
        // SHA256(String) hex-decodes moduleUniqueKey, so the salt is the 64-character hex digest
        // of those bytes.
        String salt = SHA256(keyModel.moduleUniqueKey);
        ILog.d("Phone Address : " + phoneAddr);
        ILog.d("Module Address : %@", bdAddress);
        ILog.d("Counter Key : %@", keyVersion);
        ILog.d("Extra Info : %@", "(not logged)");
        ILog.d("Salt : %@", "(not logged)");

        // The three fields are concatenated and hashed through the hex-decoding overload. They
        // then go to PBKDF2 with 128 iterations and a 256-bit output, giving a 64-character hex
        // shared key.
        String password = phoneAddr + bdAddress + keyVersion;
        password = SHA256(password);
        return SecureProtocolUtils.generatePBKDF2Key(password, salt, PBKDF2OutputKeySize128, PBKDF2OutputKeySize256);
    }

    /**
     * Same derivation as the KeyModel overload, but the inputs are passed in directly and
     * extraInfo is the salt source. It yields the same key when extraInfo equals the module unique
     * key and the addresses and key version match.
     */
    public static String generateDefaultSK(String phoneAddress, String moduleBDAddress, String keyVersion, String extraInfo) throws InvalidKeySpecException, NoSuchAlgorithmException {
        String salt = SHA256(extraInfo);
        String password = SHA256(phoneAddress + moduleBDAddress + keyVersion);
        return SecureProtocolUtils.generatePBKDF2Key(password, salt, PBKDF2OutputKeySize128, PBKDF2OutputKeySize256);
    }


}
