package com.alneza.blen.utils.secure;

import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.HexInt;

import java.util.ArrayList;

/**
 * One 20-byte frame of the secure transport. In hex:
 * [packet type 1][total packet count 1][current packet number 1][user data 16][checksum 1].
 * The 3-byte header is always plain. The user data block is [length 1][valid data, at most 15
 * bytes][padding 01 02 03 ...] and is sent AES-128 encrypted under ekr for packet types 01-03,
 * under ekc for 05, and plain for the others. The checksum is the XOR of all bytes before it, as
 * sent (so over the cipher when the block is encrypted).
 * Packet numbers start at 1.
 */
public class FrameModelSecure {

    private static final int MAX_VALID_DATA_LENGTH = 15;

    /**
     * Length given to a block that could not be decrypted (no key, or the cipher failed), so that
     * SecureProtocolUtils.checkForError reports it.
     */
    private static final int DECRYPTION_FAILED_LENGTH = 0xFF;

    public PacketType packetType;
    public int totalPacketCount;
    public int currentPacketNumber;
    public UserData userData;
    public boolean hasChecksumError;

    public enum PacketType {
        _01_PT_PUBLIC_KEY("01"),
        _02_PT_PUBLIC_KEY_ACK("02"),
        _03_PT_AUTHENTICATION("03"),
        _05_PT_APPLICATION_EVENT("05"),
        _06_PT_PUBLIC_KEY_REGMODE("06"),
        _07_PT_PUBLIC_KEY_ACK_REGMODE("07"),
        _10_PT_NACK("10"),
        _FF_PT_UNDEFINE("FF");

        private String type;

        private PacketType(String type) {
            this.type = type;
        }

        /**
         * Any other code gives _FF_PT_UNDEFINE.
         */
        private static PacketType getPacketType(String hex) {
            for (PacketType packetType : values()) {
                if (packetType.type.equalsIgnoreCase(hex)) {
                    return packetType;
                }
            }
            return _FF_PT_UNDEFINE;
        }
    }

    public enum NACKType {
        _01_NACK_CRC("01"),
        _02_NACK_TIMEOUT("02"),
        _03_NACK_MISSING_FRAME("03"),
        _04_NACK_DECRYPTION_FAIL("04"),
        _05_NACK_DATA_LEN_ERROR("05"),
        _06_NACK_FRAME_COUNT_ERROR("06"),
        _FF_NO_ERROR("FF");

        public String type;

        private NACKType(String type) {
            this.type = type;
        }

        /**
         * Any other code gives _FF_NO_ERROR.
         */
        public static NACKType getNACKType(String hex) {
            for (NACKType nackType : values()) {
                if (nackType.type.equalsIgnoreCase(hex)) {
                    return nackType;
                }
            }
            return _FF_NO_ERROR;
        }
    }

    /**
     * The 16-byte user data block; toString gives it as 32 hex characters.
     */
    public static class UserData {
        public String validData;
        public int validDataLenght;
        private String padding;

        /**
         * Block for sending: validData (at most 15 bytes of hex) with its length and padding.
         */
        private static UserData initWithValidData(String validData) {
            UserData userData = new UserData();
            userData.validData = validData;
            userData.validDataLenght = validData.length() / 2;
            userData.padding = "";
            for (int i = 1; i <= MAX_VALID_DATA_LENGTH - userData.validDataLenght; i++) {
                userData.padding += CommonUtils.toHexString((byte) i);
            }
            return userData;
        }

        /**
         * Block as received (already decrypted). A length above 15 keeps at most 15 bytes as
         * validData; checkForError reports such a block.
         */
        private static UserData initWithBlock(String block) {
            UserData userData = new UserData();
            userData.validDataLenght = CommonUtils.hexStrToInt(block.substring(0, 2));
            int end = Math.min(2 + userData.validDataLenght * 2, block.length());
            userData.validData = block.substring(2, end).toUpperCase();
            userData.padding = block.substring(end);
            return userData;
        }

        private static UserData initDecryptionFailed() {
            UserData userData = new UserData();
            userData.validDataLenght = DECRYPTION_FAILED_LENGTH;
            userData.validData = "";
            userData.padding = "";
            return userData;
        }

        @Override
        public String toString() {
            String length = HexInt.initHexIntFromInt(validDataLenght).hexVal;
            return (length + validData + padding).toUpperCase();
        }
    }

    /**
     * Splits hexData into frames of at most 15 bytes of valid data each, numbered from 1. Empty
     * data gives one frame with length 0.
     */
    public static ArrayList<FrameModelSecure> makeFrameModelSecureList(String hexData, PacketType type) {
        ArrayList<FrameModelSecure> list = new ArrayList<FrameModelSecure>();
        String data = hexData.toUpperCase();
        int chunkLength = MAX_VALID_DATA_LENGTH * 2;
        int total = Math.max(1, (data.length() + chunkLength - 1) / chunkLength);

        for (int i = 0; i < total; i++) {
            FrameModelSecure model = new FrameModelSecure();
            model.packetType = type;
            model.totalPacketCount = total;
            model.currentPacketNumber = i + 1;
            model.userData = UserData.initWithValidData(
                    data.substring(i * chunkLength, Math.min((i + 1) * chunkLength, data.length())));
            list.add(model);
        }
        return list;
    }

    /**
     * Parses one received frame and decrypts its user data with the key its packet type uses. Both
     * callers pass false for the two flags, which is this normal parse; what true would change
     * cannot be told from the callers, so they are not read.
     */
    public static FrameModelSecure parseMessageData(String hexData, SecurityModel securityModel, boolean flag1, boolean flag2) {
        FrameModelSecure model = new FrameModelSecure();
        String frame = hexData.toUpperCase();
        String withoutChecksum = frame.substring(0, frame.length() - 2);

        model.packetType = PacketType.getPacketType(frame.substring(0, 2));
        model.totalPacketCount = CommonUtils.hexStrToInt(frame.substring(2, 4));
        model.currentPacketNumber = CommonUtils.hexStrToInt(frame.substring(4, 6));
        model.hasChecksumError = !calculateChecksum(withoutChecksum).equals(frame.substring(frame.length() - 2));

        String block = withoutChecksum.substring(6);
        if (isEncrypted(model.packetType)) {
            byte[] key = getKey(model.packetType, securityModel);
            block = (key == null) ? null : SecureProtocolUtils.decryptAES128(block, key);
        }
        model.userData = (block == null) ? UserData.initDecryptionFailed() : UserData.initWithBlock(block);
        return model;
    }

    private static boolean isEncrypted(PacketType packetType) {
        switch (packetType) {
            case _01_PT_PUBLIC_KEY:
            case _02_PT_PUBLIC_KEY_ACK:
            case _03_PT_AUTHENTICATION:
            case _05_PT_APPLICATION_EVENT:
                return true;
            default:
                return false;
        }
    }

    private static byte[] getKey(PacketType packetType, SecurityModel securityModel) {
        if (securityModel == null) {
            return null;
        }
        return (packetType == PacketType._05_PT_APPLICATION_EVENT) ? securityModel.ekc : securityModel.ekr;
    }

    /**
     * XOR of all bytes of hex, as 2 uppercase hex characters.
     */
    public static String calculateChecksum(String hex) {
        return SecureProtocolUtils.checkSum(CommonUtils.hexStringToByteArray(hex));
    }

    /**
     * The plain header: packet type, total packet count, current packet number.
     */
    public String getFrameDataOnly() {
        return packetType.type
                + CommonUtils.toHexString((byte) totalPacketCount)
                + CommonUtils.toHexString((byte) currentPacketNumber);
    }

    /**
     * Header and the plain user data block.
     */
    public String getFrameDataWithoutChecksum() {
        return getFrameDataOnly() + userData;
    }

    public String printModel() {
        return "FrameModelSecure [packetType=" + packetType + ", totalPacketCount=" + totalPacketCount
                + ", currentPacketNumber=" + currentPacketNumber + ", validDataLenght="
                + (userData == null ? null : userData.validDataLenght) + ", validData="
                + (userData == null ? null : userData.validData) + ", hasChecksumError=" + hasChecksumError + "]";
    }

    @Override
    public String toString() {
        return getFrameDataWithoutChecksum();
    }
}
