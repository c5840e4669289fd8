/*
 * Scrambles and unscrambles hex-encoded notification payloads one byte at a time, and derives
 * one-byte keys and counter encodings. The first hex character of a key picks three operands
 * through getOperands, and the remaining characters pick three operations through getOperators.
 * encryptAnString applies these operations in order to each byte, while decryptAnString applies
 * them in reverse after getDecOperators swaps SUM and SUB. When no key is passed in,
 * encryptNotificationString generates one, appends it and moves it to a position that
 * decryptNotificationString recomputes from the byte sum. The counter methods split a 24-character
 * counter into three 4-byte words, and generateKeyHex shares the static LAST_KEY across calls.
 */
package com.quavirex.nprotocol;

import java.util.Random;

public class EncryptionUtil {

    /**
     * Holds the last value returned by generateKeyHex so that the next call picks a different one;
     * because it is static, every caller in the process shares it.
     */
    private static int LAST_KEY = 0;

    /**
     * Codes for the three byte operations; getOperators stores these int values in CipherSteps,
     * and enumOf turns them back into constants.
     */
    public enum Operators {

        XOR(0), SUM(1), SUB(2);

        int intValue;

        private Operators(int i) {
            intValue = i;
        }

        /**
         * Maps a stored code back to its constant; any value outside 0 to 2 yields null.
         */
        public static Operators enumOf(int value) {
            switch (value) {
                case 0:
                    return XOR;
                case 1:
                    return SUM;
                case 2:
                    return SUB;
                default:
                    return null;
            }
        }
    }

    /**
     * Names for the remainders 0 to 8 that generateCounterKeys gets by taking the registration
     * token modulo 9.
     */
    public enum MOD {
        ZERO(0), ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), EIGHT(8);

        int intValue;

        private MOD(int i) {
            intValue = i;
        }

        /**
         * Returns null for any value outside 0 to 8.
         */
        public static MOD enumOf(int value) {
            switch (value) {
                case 0:
                    return ZERO;
                case 1:
                    return ONE;
                case 2:
                    return TWO;
                case 3:
                    return THREE;
                case 4:
                    return FOUR;
                case 5:
                    return FIVE;
                case 6:
                    return SIX;
                case 7:
                    return SEVEN;
                case 8:
                    return EIGHT;

            }
            return null;
        }
    }

    /**
     * Contains operands for encryption and decryption
     */

    private static CipherSteps getOperands(int code) {
        // Picks the three operands by the key's first hex digit; codes 0 to 15 cover every single
        // hex digit, and any other code falls back to the same operands as code 0.
        switch (code) {
            case 0:
                return new CipherSteps(0x17, 0x38, 0x7d);
            case 1:
                return new CipherSteps(0x15, 0x17, 0xeb);
            case 2:
                return new CipherSteps(0x35, 0xd7, 0x17);
            case 3:
                return new CipherSteps(0x2f, 0x59, 0x45);
            case 4:
                return new CipherSteps(0xb3, 0x35, 0x59);
            case 5:
                return new CipherSteps(0x8e, 0x38, 0x4e);
            case 6:
                return new CipherSteps(0xf1, 0xec, 0x36);
            case 7:
                return new CipherSteps(0x15, 0x20, 0x37);
            case 8:
                return new CipherSteps(0x41, 0x57, 0x23);
            case 9:
                return new CipherSteps(0x4e, 0x59, 0x26);
            case 10:
                return new CipherSteps(0x2d, 0x38, 0x4e);
            case 11:
                return new CipherSteps(0x9c, 0x71, 0x47);
            case 12:
                return new CipherSteps(0x45, 0x98, 0x5c);
            case 13:
                return new CipherSteps(0x0c, 0x38, 0x5a);
            case 14:
                return new CipherSteps(0x3f, 0x63, 0x7b);
            case 15:
                return new CipherSteps(0x2d, 0x19, 0x15);
            default:
                return new CipherSteps(0x17, 0x38, 0x7d);
        }
    }

    /**
     * Contains Operators for encrpytion and decrpytion
     */
    private static CipherSteps getOperators(int code) {
        // Picks the order of operations by the rest of the key; codes outside 0 to 15 fall back to
        // the code 0 sequence. Each call builds a new CipherSteps, so getDecOperators can change
        // the returned object without affecting later lookups.
        switch (code) {
            case 0:
                return new CipherSteps(Operators.XOR.intValue, Operators.SUM.intValue, Operators.SUB.intValue);
            case 1:
                return new CipherSteps(Operators.XOR.intValue, Operators.SUB.intValue, Operators.SUM.intValue);
            case 2:
                return new CipherSteps(Operators.XOR.intValue, Operators.SUM.intValue, Operators.SUB.intValue);
            case 3:
                return new CipherSteps(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUM.intValue);
            case 4:
                return new CipherSteps(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);
            case 5:
                return new CipherSteps(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);
            case 6:
                return new CipherSteps(Operators.SUM.intValue, Operators.XOR.intValue, Operators.SUM.intValue);
            case 7:
                return new CipherSteps(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);
            case 8:
                return new CipherSteps(Operators.XOR.intValue, Operators.SUB.intValue, Operators.SUM.intValue);
            case 9:
                return new CipherSteps(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUB.intValue);
            case 10:
                return new CipherSteps(Operators.XOR.intValue, Operators.SUB.intValue, Operators.SUM.intValue);
            case 11:
                return new CipherSteps(Operators.XOR.intValue, Operators.XOR.intValue, Operators.SUB.intValue);
            case 12:
                return new CipherSteps(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUB.intValue);
            case 13:
                return new CipherSteps(Operators.SUB.intValue, Operators.XOR.intValue, Operators.SUM.intValue);
            case 14:
                return new CipherSteps(Operators.SUM.intValue, Operators.XOR.intValue, Operators.SUM.intValue);
            case 15:
                return new CipherSteps(Operators.SUM.intValue, Operators.XOR.intValue, Operators.SUB.intValue);
            default:
                return new CipherSteps(Operators.XOR.intValue, Operators.SUM.intValue, Operators.SUB.intValue);
        }
    }

    /**
     * This is used at decryption: SUM and SUB are swapped
     * in all three operators, XOR stays as it is
     */
    private static CipherSteps getDecOperators(CipherSteps item) {
        //process one

        if (item.first == Operators.SUB.intValue) {
            // The object is changed in place and returned, so the caller's CipherSteps no longer
            // holds the encryption order after this call.
            item.first = Operators.SUM.intValue;
        } else if (item.first == Operators.SUM.intValue) {
            item.first = Operators.SUB.intValue;
        }

        //process two
        if (item.second == Operators.SUB.intValue) {
            item.second = Operators.SUM.intValue;
        } else if (item.second == Operators.SUM.intValue) {
            item.second = Operators.SUB.intValue;
        }
        //process three
        if (item.third == Operators.SUB.intValue) {
            item.third = Operators.SUM.intValue;
        } else if (item.third == Operators.SUM.intValue) {
            item.third = Operators.SUB.intValue;
        }

        return item;
    }

    /**
     * Reads notiData as hex text, two characters per byte, and passes each byte through the first,
     * second and third operand/operator pairs; an odd length makes the final substring run past
     * the end and throw.
     */
    private static String encryptAnString(String notiData, CipherSteps operands, CipherSteps operators) {
        String result = "";

        for (int x = 0; x < notiData.length(); x = x + 2) {
            String curStr = notiData.substring(x, x + 2);
            HexInt item = new HexInt(curStr);
            // With key code 0 for both tables (operands 0x17, 0x38, 0x7d; operators XOR, SUM,
            // SUB), byte 0x80 becomes 0x97, then 0xCF, then 0x52.
            HexInt itemOne = calculate(item, operands.first, Operators.enumOf(operators.first));
            HexInt itemTwo = calculate(itemOne, operands.second, Operators.enumOf(operators.second));
            HexInt itemThree = calculate(itemTwo, operands.third, Operators.enumOf(operators.third));

            // SUM can push a value past 0xFF, so only the last two hex characters are kept, giving
            // exactly one output byte per input byte.
            if (itemThree.hexVal.length() > 2) {
                itemThree.hexVal = itemThree.hexVal.substring(itemThree.hexVal.length() - 2);
            }

            result += itemThree.hexVal;
        }
        return result;
    }

    /**
     * Applies one operation to the byte's int value without clamping the range; the caller trims
     * the result to two hex characters.
     */
    private static HexInt calculate(HexInt hex, int key, Operators operator) {

        int dest = hex.intVal;

        switch (operator) {
            case XOR:
                dest = dest ^ key;
                break;
            case SUM:
                dest += key;
                break;
            case SUB:
                dest -= key;
                break;
            default:
                break;
        }

        return new HexInt(dest);
    }


    /**
     * Applies the three operations of encryptAnString in reverse order
     * (three, two, one) to every byte of the payload.
     */
    private static String decryptAnString(String payload, CipherSteps operands, CipherSteps operators) {

        String result = "";

        for (int x = 0; x < payload.length(); x = x + 2) {
            String currentStr = payload.substring(x, x + 2);
            HexInt item = new HexInt(currentStr);
            // Continuing the encryption example with SUM and SUB swapped: 0x52 + 0x7d = 0xCF, 0xCF
            // - 0x38 = 0x97, and 0x97 XOR 0x17 = 0x80, which restores the original byte.
            HexInt itemOne = calculate(item, operands.third, Operators.enumOf(operators.third));
            HexInt itemTwo = calculate(itemOne, operands.second, Operators.enumOf(operators.second));
            HexInt itemThree = calculate(itemTwo, operands.first, Operators.enumOf(operators.first));

            // Trims the same way as encryptAnString, so each pair of input characters yields one
            // pair of output characters.
            if (itemThree.hexVal.length() > 2) {
                itemThree.hexVal = itemThree.hexVal.substring(itemThree.hexVal.length() - 2);
            }

            result += itemThree.hexVal;
        }
        return result;

    }

    /**
     * Applies the inverse of one operation directly, subtracting for SUM and adding for SUB; this
     * has the same effect that getDecOperators gives calculate by swapping the codes.
     */
    private static HexInt calculateForDescription(HexInt hex, int key, Operators operator) {
        int dest = hex.intVal;

        switch (operator) {
            case XOR:
                dest = dest ^ key;
                break;
            case SUM:
                dest -= key;
                break;
            case SUB:
                dest += key;
                break;
            default:
                break;
        }

        return new HexInt(dest);
    }

    /**
     * Reverses encryptNotificationString. With a null keyHex the key byte is hidden inside
     * notiData and its position is recomputed; otherwise the whole string is ciphertext and keyHex
     * supplies the key.
     */
    public static String decryptNotificationString(String notiData, HexInt keyHex) {


        String key = "";
        String encryptedData = "";

        if (keyHex == null) {
            // The byte sum does not depend on order, so it equals the sum the encrypting side
            // computed after inserting the key, and the same position results.
            int sumOrBytes = 0;
            for (int x = 0; x < notiData.length(); x = x + 2) {
                String curStr = notiData.substring(x, x + 2);
                HexInt curHex = new HexInt(curStr);
                sumOrBytes += curHex.intVal;
            }

            // Example: bytes 06 10 20 sum to 0x36 = 54 over 3 bytes, and 54 % 3 = 0, so 06 is the
            // key and 1020 is the ciphertext. An empty notiData makes the divisor zero and throws
            // ArithmeticException.
            int keyIndex = sumOrBytes % (notiData.length() / 2);

            int index = 0;
            String rest = "";

            for (int x = 0; x < notiData.length(); x = x + 2) {
                String curStr = notiData.substring(x, x + 2);
                if (keyIndex == index) {
                    key = curStr;
                } else {
                    rest += curStr;
                }
                index++;
            }
            encryptedData = rest;

        } else {
            key = keyHex.hexVal;
            encryptedData = notiData;
        }

        // Only a keyHex whose text is null or empty reaches this return, and the string is then
        // passed back undecrypted.
        if (key == null || key.isEmpty()) {
            return notiData;
        }

        // The first hex character selects the operands and the remaining characters select the
        // operators, matching the split on the encrypting side.
        HexInt item0 = new HexInt(key.substring(0, 1));
        HexInt item1 = new HexInt(key.substring(1));

        CipherSteps operands = getOperands(item0.intVal);
        CipherSteps operators = getOperators(item1.intVal);

        String result = decryptAnString(encryptedData, operands, getDecOperators(operators));

        // Puts the key byte back at the end of the decrypted bytes, so the result has as many
        // bytes as the input.
        if (keyHex == null) {
            result = result + key;
        }

        return result;
    }

    /**
     * With a null keyHex, the last byte of notiData is dropped, the rest is encrypted under a
     * freshly generated key, and the key byte is inserted at a position derived from the byte sum.
     * With a given keyHex, the whole string is encrypted and no key is added.
     */
    public static String encryptNotificationString(String notiData, HexInt keyHex) {
        String key = "";
        String payload = notiData.substring(0, notiData.length() - 2);

        if (keyHex == null) {
            key = generateKeyHex().hexVal;

        } else {
            key = keyHex.hexVal;
            payload = notiData;
        }


        HexInt item0 = new HexInt(key.substring(0, 1));
        HexInt item1 = new HexInt(key.substring(1));

        CipherSteps operands = getOperands(item0.intVal);
        CipherSteps operators = getOperators(item1.intVal);

        String encData = encryptAnString(payload, operands, operators);

        if (keyHex == null) {
            encData += key;
        }

        if (keyHex == null) {//Move the key to a position derived from the byte sum

            int sumOrBytes = 0;
            for (int x = 0; x < encData.length(); x = x + 2) {
                String curStr = encData.substring(x, x + 2);
                HexInt curHex = new HexInt(curStr);
                sumOrBytes += curHex.intVal;
            }

            // The sum covers the ciphertext plus the key appended above, which are the same bytes
            // decryptNotificationString later sums. Example: ciphertext 1020 with key 06 sums to
            // 54 over 3 bytes, giving index 0 and output 061020.
            int keyIndex = sumOrBytes % (encData.length() / 2);

            int index = 0;
            String rest = "";

            // The loop stops before the appended key, so it copies only ciphertext bytes and
            // inserts the key in front of the byte at keyIndex.
            for (int x = 0; x < encData.length() - 2; x = x + 2) {
                String curStr = encData.substring(x, x + 2);
                if (index == keyIndex) {
                    rest += key;
                }

                rest += curStr;
                index++;
            }

            // When keyIndex is the last position, the loop never reached it, so rest is one byte
            // short and the key goes at the end. Example: key 05 with 1020 sums to 53, and 53 % 3
            // = 2, giving 102005.
            if (encData.length() > rest.length()) {
                rest += key;
            }

            encData = rest;
        }
        return encData;
    }

    /**
     * Works like encryptNotificationString but encrypts every byte of notiData; with a null
     * keyHex, the generated key stays at the end instead of being moved. Any exception is printed,
     * and the unchanged input is returned.
     */
    public static String encryptAllNotificationString(String notiData, HexInt keyHex) {
        try {
            String key = "";
            String payload = notiData.substring(0, notiData.length());

            if (keyHex == null) {
                key = generateKeyHex().hexVal;

            } else {
                key = keyHex.hexVal;
                payload = notiData;
            }

            HexInt item0 = new HexInt(key.substring(0, 1));
            HexInt item1 = new HexInt(key.substring(1));

            CipherSteps operands = getOperands(item0.intVal);
            CipherSteps operators = getOperators(item1.intVal);

            String encData = encryptAnString(payload, operands, operators);

            if (keyHex == null) {
                encData += key;
            }

            return encData;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return notiData;
    }


    /**
     * Random.nextInt(0xFF) gives 0 to 254, and the loop redraws until the value differs from the
     * previous call's, so two calls in a row never return the same key. Because LAST_KEY starts at
     * 0, the first call never yields 0.
     */
    public static HexInt generateKeyHex() {
        int randNum = new Random().nextInt(0xFF);
        while (randNum == LAST_KEY) {
            randNum = new Random().nextInt(0xFF);
        }
        LAST_KEY = randNum;
        return new HexInt(randNum);
    }

    /**
     * Reduces a counter of at least 24 hex characters to one byte; a null counter returns a HexInt
     * from the no-argument constructor.
     */
    public static HexInt generateKeyHexFromCounter(String counter){
        if(counter == null){
            return  new HexInt();
        }

        // Reads the counter as three 4-byte words and ignores any characters after the first 24.
        String v0 = counter.substring(0, 8);
        String a  = counter.substring(8, 16);
        String b = counter.substring(16, 24);
        String v0a = "";
        for(int x = 0; x < v0.length(); x = x + 2){
            String v0Str = v0.substring(x, x + 2);
            HexInt v0hexInt = new HexInt(v0Str);

            String aStr = a.substring(x, x + 2);
            HexInt aHexInt = new HexInt(aStr);

            String bStr = b.substring(x, x + 2);
            HexInt bHexInt = new HexInt(bStr);

            // A byte-wise XOR of the three words builds one 4-byte word in v0a.
            int newHex = v0hexInt.intVal ^ aHexInt.intVal ^ bHexInt.intVal;
            v0a += new HexInt(newHex).hexVal;
        }

        String v0mu = "";
        // Folds the 4-byte word in half, XORing byte 0 with byte 2 and byte 1 with byte 3, as y
        // runs 0, 2 and x runs 4, 6.
        for(int y = 0, x = 4; y < 4; x+=2, y = y  +2){
            String yStr = v0a.substring(y, y + 2);
            HexInt yHexInt = new HexInt(yStr);

            String xStr = v0a.substring(x, x + 2);
            HexInt xHexInt = new HexInt(xStr);

            int newHex = yHexInt.intVal ^ xHexInt.intVal;
            v0mu += new HexInt(newHex).hexVal;
        }

        int intValue = CommonUtils.hexStrToInt(v0mu);

        // Adds a fixed offset, then splits the last four hex characters of the result into two
        // bytes and XORs them to give the one-byte key.
        int exec = intValue + 0x1F10 - 0xB28;
        String eStr = new HexInt(exec).hexVal;
        String eStr1Str = "";
        // When the text has four or fewer characters, the first four are used.
        int start = eStr.length() > 4 ? eStr.length() - 4 : 0;
        eStr1Str = eStr.substring(start, start + 2);
        HexInt e1stHex = new HexInt(eStr1Str);
        String eStr2Str = eStr.substring(start + 2, start + 4);
        HexInt e2ndHex = new HexInt(eStr2Str);

        int finalCal = e1stHex.intVal ^ e2ndHex.intVal;

        return new HexInt(finalCal);

    }

    /**
     * Keeps only the last two characters of the hex text, so a sum above 0xFF is reduced to its
     * low byte; for example, 0x110 becomes 10.
     */
    private static String getHex(String hex){
        String lastByte = hex;
        if(lastByte.length() > 2){
            lastByte = lastByte.substring(lastByte.length() - 2);
        }

        return lastByte;
    }

    /**
     * Adds one of six key bytes to each of the twelve counter bytes and keeps the low byte of each
     * sum; counter needs at least 24 hex characters and keys at least 12. The key for each
     * position follows the order k0, k1, k2, k3, k4, k2, k5, k3, k2, k1, k0, k5.
     */
    public static String encodeCounterData(String counter, String keys) throws Exception{
        HexInt k0  = new HexInt(CommonUtils.hexStrToInt(keys.substring(0, 2)));
        k0.hexVal  = getHex(k0.hexVal);

        HexInt k1  = new HexInt(CommonUtils.hexStrToInt(keys.substring(2, 4)));
        k1.hexVal  = getHex(k1.hexVal);

        HexInt k2  = new HexInt(CommonUtils.hexStrToInt(keys.substring(4, 6)));
        k2.hexVal  = getHex(k2.hexVal);

        HexInt k3  = new HexInt(CommonUtils.hexStrToInt(keys.substring(6, 8)));
        k3.hexVal  = getHex(k3.hexVal);

        HexInt k4  = new HexInt(CommonUtils.hexStrToInt(keys.substring(8, 10)));
        k4.hexVal  = getHex(k4.hexVal);

        HexInt k5  = new HexInt(CommonUtils.hexStrToInt(keys.substring(10, 12)));
        k5.hexVal  = getHex(k5.hexVal);

        HexInt h0  = new HexInt(CommonUtils.hexStrToInt(counter.substring(0, 2)) + k0.intVal);
        h0.hexVal  = getHex(h0.hexVal);

        HexInt h1  = new HexInt(CommonUtils.hexStrToInt(counter.substring(2, 4)) + k1.intVal);
        h1.hexVal  = getHex(h1.hexVal);

        HexInt h2  = new HexInt(CommonUtils.hexStrToInt(counter.substring(4, 6)) + k2.intVal);
        h2.hexVal  = getHex(h2.hexVal);

        HexInt h3  = new HexInt(CommonUtils.hexStrToInt(counter.substring(6, 8)) + k3.intVal);
        h3.hexVal  = getHex(h3.hexVal);

        HexInt h4  = new HexInt(CommonUtils.hexStrToInt(counter.substring(8, 10)) + k4.intVal);
        h4.hexVal  = getHex(h4.hexVal);

        HexInt h5  = new HexInt(CommonUtils.hexStrToInt(counter.substring(10, 12)) + k2.intVal);
        h5.hexVal  = getHex(h5.hexVal);

        HexInt h6  = new HexInt(CommonUtils.hexStrToInt(counter.substring(12, 14)) + k5.intVal);
        h6.hexVal  = getHex(h6.hexVal);

        HexInt h7  = new HexInt(CommonUtils.hexStrToInt(counter.substring(14, 16)) + k3.intVal);
        h7.hexVal  = getHex(h7.hexVal);

        HexInt h8  = new HexInt(CommonUtils.hexStrToInt(counter.substring(16, 18)) + k2.intVal);
        h8.hexVal  = getHex(h8.hexVal);

        HexInt h9  = new HexInt(CommonUtils.hexStrToInt(counter.substring(18, 20)) + k1.intVal);
        h9.hexVal  = getHex(h9.hexVal);

        HexInt h10  = new HexInt(CommonUtils.hexStrToInt(counter.substring(20, 22)) + k0.intVal);
        h10.hexVal  = getHex(h10.hexVal);

        HexInt h11  = new HexInt(CommonUtils.hexStrToInt(counter.substring(22, 24)) + k5.intVal);
        h11.hexVal  = getHex(h11.hexVal);

        return  (h0.hexVal + h1.hexVal + h2.hexVal + h3.hexVal + h4.hexVal + h5.hexVal + h6.hexVal + h7.hexVal + h8.hexVal + h9.hexVal + h10.hexVal + h11.hexVal);
    }



    /**
     * Derives the key bytes from the counter itself and the registration token, then encodes the
     * counter with them.
     */
    public static String encodeCounterDataForRegistration(String counter, String registrationToken)  throws Exception{
        return encodeCounterData(counter, generateCounterKeys(counter, registrationToken));
    }

    /**
     * Picks two of the counter's three 4-byte words and concatenates them into 16 hex characters,
     * of which encodeCounterData reads only the first 12.
     */
    public static String generateCounterKeys(String counter, String registrationToken){
        String v0 = counter.substring(0, 8);
        String v1 = counter.substring(8, 16);
        String v2 = counter.substring(16, 24);

        String keys = "";

        // The token's value modulo 9 selects the pair; for example, a value of 20 gives 20 % 9 =
        // 2, so keys is v1 followed by v0.
        int exec = new HexInt(registrationToken).intVal % 9;
        MOD item = MOD.enumOf(exec);

        switch (item){

            case ZERO:
                keys = (v0 + v1);
                break;
            case ONE:
                keys = (v0 + v2);
                break;
            case TWO:
                keys = (v1  + v0);
                break;
            case THREE:
                keys = (v1 + v2);
                break;
            case FOUR:
                keys = (v2 + v0);
                break;
            case FIVE:
                keys = (v2 + v1);
                break;
            case SIX:
                keys = (v0 + v0);
                break;
            case SEVEN:
                keys = (v1 + v1);
                break;
            case EIGHT:
                keys = (v2 + v2);
                break;

        }

        return keys;
    }

}
