/*
 * Static logging facade whose tag is the enum name of Define.RELEASE_PRODUCT. The level methods i,
 * e, w, v and d and both file writers have empty bodies, so calls to them produce no output.
 * eWriteLog only prefixes its message and hands it to the writer that skips the flag check.
 * createFile builds an hourly log file path in a product-named folder under external storage.
 */
package com.alneza.blen.utils;

import android.os.Environment;

import com.alneza.blen.Define;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ILog {

    public static final String TAG = Define.RELEASE_PRODUCT.name();


    public static void i(String msg) {
    }


    public static void i(String tag, String msg) {
    }

    public static void e(String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void eWriteLog(String msg) {
        writeToLogFileWithoutCheckingFlag(">E : " + msg);
    }


    public static void w(String msg) {
    }


    public static void w(String tag, String msg) {
    }

    public static void v(String msg) {
    }


    public static void v(String tag, String msg) {
    }

    public static void d(String msg) {
    }


    public static void d(String tag, String msg) {
    }


    private static void writeToLogFile(String text) {
    }

    private static void writeToLogFileWithoutCheckingFlag(String text) {
    }

    private static File createFile(boolean need) {
        // When need is false, the method returns null without touching the filesystem.
        if (!need)
            return null;

        File targetFile = null;
        try {
            // The pattern yields year, month, day and 24-hour hour digits, so each clock hour maps
            // to its own file name.
            String fileName = new SimpleDateFormat("yyyyMMddHH").format(new Date());

            File sdcard = Environment.getExternalStorageDirectory();
            File logFolder = new File(sdcard.getAbsolutePath() + "/" + Define.RELEASE_PRODUCT.name());

            // mkdirs creates the folder along with any missing parents. Any exception leaves
            // targetFile null, so callers must handle a null return.
            logFolder.mkdirs();
            targetFile = new File(logFolder, fileName + ".txt");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return targetFile;
    }
}
