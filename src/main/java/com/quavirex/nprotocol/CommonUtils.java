/*
 * Static helpers for an Android app: connectivity and phone-number queries, vibration and
 * notification sound, conversions between hex text, bytes, numbers and padded binary strings,
 * scaled image decoding, and random hex generation. No method keeps state between calls; the only
 * shared fields are the two constant hex-digit tables. The hex converters are used by the protocol
 * models, for example to decode names and to expand flag bytes into bit strings.
 */
package com.quavirex.nprotocol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

public class CommonUtils {

    /**
     * Wi-Fi is checked first, then mobile, and the results are ORed. An exception, such as a null
     * NetworkInfo, keeps whatever was set before it: false if Wi-Fi failed, or Wi-Fi's state if
     * mobile failed.
     */
    public static boolean isConnectToInternet(Context p_context) {
        boolean result = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) p_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            result = wifi.isConnected();
            result |= mobile.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
     * return minutes if minute is true, otherwise hours
     */
    public static int getDateDiff(Date a, Date b, boolean minute)
    {
        // Integer division truncates toward zero. A difference of 5,400,000 ms is 5400 s, which
        // gives 90 in minutes or 1 in hours. It is negative when a is before b.
        long diffMillis = a.getTime() - b.getTime();
        long diffSeconds = diffMillis / 1000;
        return minute ? (int)(diffSeconds/60) : (int)(diffSeconds/3600);
    }

    @SuppressLint("MissingPermission")
    public static String getPhone(Activity p_activity) {
        TelephonyManager cellPhone = (TelephonyManager) p_activity.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = cellPhone.getLine1Number();
        if(phoneNumber != null)
        {
            // Turns the +82 prefix into a leading 0, so "+821012345678" becomes "01012345678"; a
            // null number becomes "".
            if(phoneNumber.startsWith("+82"))
            {
                phoneNumber = "0" + phoneNumber.substring(3);
            }
        }
        else
        {
            phoneNumber = "";
        }

        return phoneNumber;
    }

    public static void vibrate(Context p_context)
    {
        Log.d("BLEN", "Vibrate from 70");
        Vibrator v = (Vibrator) p_context.getSystemService(Context.VIBRATOR_SERVICE);
        // In Android's pattern format the entries alternate off and on durations in milliseconds,
        // starting with a delay. Repeat index -1 plays it once.
        long[] pattern = {100,100,100,100,100,100,100,100,100,100, 150, 200, 150,1000};
        v.vibrate(pattern, -1);
    }

    public static void vibrate(Context p_context, long milli)
    {
        Log.d("BLEN", "Vibrate from others");
        Vibrator v = (Vibrator) p_context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milli);
    }

    public static void playSound(Context p_context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(p_context, notification);
            r.play();
        } catch (Exception e) {
        }
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints "FF"; each
            // byte always gives two upper-case digits.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String toHexString(byte p_byte){
        char[] hexChars = new char[2];
        int v = p_byte & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static long hexStrToLong(String str)
    {
        // Parses base 16. Integer.parseInt rejects values above 7FFFFFFF, such as "80000000", with
        // NumberFormatException, while the long version accepts them.
        return Long.parseLong(str, 16);
    }

    public static int hexStrToInt(String str)
    {
        return Integer.parseInt(str, 16);
    }

    public static String hexStrToString(String str)
    {
        StringBuilder sb = new StringBuilder();
        // Each pair of hex digits becomes one char code, so "4142" gives "AB". Odd-length input
        // throws on the last substring.
        for(int i = 0; i < str.length(); i += 2) {
            sb.append((char) Integer.parseInt(str.substring(i, i + 2), 16));
        }

        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a non-hex character, which gives a wrong byte without
            // an error. Odd length throws at charAt(i+1). "0aFF" gives {0x0A, (byte)0xFF}.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static Bitmap decodeUri(Uri selectedImage, Context p_context) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass reads only the dimensions. The stream is then closed and reopened for
        // the real decode, because the first decode has consumed it.
        o.inJustDecodeBounds = true;
        InputStream in = p_context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(in, null, o);
        try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }

        // The new size we want to scale to
        final int REQUIRED_SIZE = 330;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        Log.d("BLEPack", "width :" + width_tmp + " Height : " + height_tmp);

        // Halves until either halved side would be 330 or less. For 2000x1500 the sizes go
        // 1000x750 with scale 2, then 500x375 with scale 4, and then 250 would be ≤330, so scale
        // is 4.
        while (true) {
            if (width_tmp / 2 <= REQUIRED_SIZE || height_tmp / 2 <= REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        Log.d("BLEPack", "width :" + width_tmp + " Height : " + height_tmp);

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        in = p_context.getContentResolver().openInputStream(selectedImage);
        Bitmap returnedBitmap = BitmapFactory.decodeStream(in, null, o2);
        try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
        return returnedBitmap;
    }

    final private static char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    public static String asHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Same as toHexString but with lower-case digits.
            int v = bytes[j] & 0xFF;
            chars[j * 2] = HEX_CHARS[v >>> 4];
            chars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(chars);
    }

    public static String getBinaryForStringData(String p_data, int p_len) {
        // Takes intVal from new HexInt(p_data) and left-pads its binary form with zeros to p_len.
        // A longer result is returned unchanged, not cut.
        HexInt hexInt = new HexInt(p_data);
        String strBin = Integer.toBinaryString(hexInt.intVal);
        if (strBin.length() < p_len) {
            int i = strBin.length();
            while (i++ < p_len) {
                strBin = "0" + strBin;
            }
        }
        return strBin;
    }
    
    public static String getBinaryForLongVal(long p_data, int p_len) {
        // Left-pads with zeros to p_len: 5 with length 8 gives "00000101". A negative value yields
        // all 64 bits.
        String strBin = Long.toBinaryString(p_data);
        if (strBin.length() < p_len) {
            int i = strBin.length();
            while (i++ < p_len) {
                strBin = "0" + strBin;
            }
        }
        return strBin;
    }

    public static String hexStringFromNormalString(String p_str) {
        // Uses the platform default charset's bytes as a positive BigInteger, so leading zero
        // nibbles are lost: "AB" gives "4142", and an empty string gives "0".
        return String.format("%x", new BigInteger(1, p_str.getBytes()));
    }

    // 입력으로 주어진 length 만큼 Random HexString 을 발생시
    public static String getRandomByteHexString( int p_byteLen  )
    {
        SecureRandom 	random 			= new SecureRandom();
        StringBuffer	randomBytes	= new StringBuffer();
        while( randomBytes.length() < (p_byteLen*2))
        {
            // Integer.toHexString drops leading zeros, so each chunk is 1 to 8 characters. The
            // loop runs until there are at least 2·p_byteLen characters, then the result is cut to
            // exactly that length; p_byteLen 0 gives "".
            randomBytes.append( Integer.toHexString(random.nextInt()) );
        }

        return randomBytes.toString().substring(0, p_byteLen * 2).toUpperCase();
    }

}
