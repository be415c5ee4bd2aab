/*
 * Sets up the native logger from an optional properties file when the class loads. The static
 * block loads commonlib and reads BxlLog.ini from the root of external storage. It turns the
 * file's keys into flags, a level and file settings, then calls one of the two InitDebugLog
 * overloads followed by SetBinaryLogEnable. If the file is missing or unreadable, an IOException
 * skips all of that and only an error line is logged.
 */
package com.bixolon.commonlib.log;

import android.os.Environment;

import com.bixolon.commonlib.common.BXLHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class LogService {

    public static native void LogV(int level, String tag, String msg);
    public static native void LogD(int level, String tag, String msg);
    public static native void LogI(int level, String tag, String msg);
    public static native void LogW(int level, String tag, String msg);
    public static native void LogE(int level, String tag, String msg);

    public static native void DumpTx(String tag, byte[] buffer, int length);
    public static native void DumpRx(String tag, byte[] buffer, int length);

    public static native void SetBinaryLogEnable(boolean enable);
    public static native void InitDebugLog(boolean consoleLogEnable, boolean fileLogEnable, int logLevel);

    public static native void InitDebugLog(
            boolean consoleLogEnable, boolean fileLogEnable, int logLevel,
            int dumpTx, int dumpRx, int fileSize, int timeLimit,
            String logPath, String fileName);

    static {
        System.loadLibrary("commonlib");

        // Defaults used when the file leaves a key out: every flag is off and every number is 0.
        boolean consoleLogEnable = false;
        boolean fileLogEnable = false;
        boolean binLogEnable = false;

        int dumpTx = 0;
        int dumpRx = 0;
        int fileSize = 0;
        int timeLimit = 0;
        int logLevel = 0;
        // Replaced only by a non-empty LOG_PATH value, and passed on only through the long
        // InitDebugLog form.
        String logPath = "/sdcard/bixolon";
        String logFileName = "";

        try {

            String path = Environment.getExternalStorageDirectory() + "/BxlLog.ini";
            Properties properties = new Properties();

            // Try-with-resources closes the stream even if load throws. A missing file raises
            // FileNotFoundException, an IOException, so control jumps straight to the catch.
            try (FileInputStream stream = new FileInputStream(path)) {
                properties.load(stream);
            }

            String value;

            value = properties.getProperty("DEBUG_LOG_ENABLE");
            // Only the exact spellings TRUE and true turn a flag on; True, yes or 1 leave it
            // false.
            if( value != null && (value.equals("TRUE") || value.equals("true"))) consoleLogEnable = true;
            value = properties.getProperty("FILE_LOG_ENABLE");
            if( value != null && (value.equals("TRUE") || value.equals("true"))) fileLogEnable = true;
            value = properties.getProperty("BIN_LOG_ENABLE");
            if( value != null && (value.equals("TRUE") || value.equals("true"))) binLogEnable = true;

            value = properties.getProperty("LOG_LEVEL");
            if(value != null) {
                // Numeric keys are parsed by the native BXLHelper.ToInt. A key that is present
                // replaces the 0 default with whatever that call returns.
                logLevel = BXLHelper.ToInt(value);
            }

            value = properties.getProperty("DUMP_TX");
            if(value != null) {
                dumpTx = BXLHelper.ToInt(value);
            }

            value = properties.getProperty("DUMP_RX");
            if(value != null) {
                dumpRx = BXLHelper.ToInt(value);
            }

            value = properties.getProperty("LOG_FILE_SIZE");
            if(value != null) {
                fileSize = BXLHelper.ToInt(value);
            }

            value = properties.getProperty("DELETE_DAY");
            if(value != null) {
                timeLimit = BXLHelper.ToInt(value);
            }

            value = properties.getProperty("LOG_PATH");
            if(value != null && !value.isEmpty()) {
                logPath = value;
            }

            value = properties.getProperty("LOG_FILE_NAME");
            if(value != null && !value.isEmpty()) {
                logFileName = value;
            }

            // LOG_FILE_NAME picks the overload. With a name, dump, size, age, path and name
            // settings all go to native code. Without one, only the two flags and the level are
            // passed, so DUMP_TX, DUMP_RX, LOG_FILE_SIZE, DELETE_DAY and LOG_PATH have no effect.
            if(!logFileName.isEmpty()) {
                LogService.InitDebugLog(
                        consoleLogEnable, fileLogEnable,logLevel,
                        dumpTx,dumpRx,fileSize,timeLimit,
                        logPath,logFileName);
            } else {
                LogService.InitDebugLog(consoleLogEnable, fileLogEnable, logLevel);
            }

            SetBinaryLogEnable(binLogEnable);
        } catch (IOException ex) {
            // On this path neither InitDebugLog nor SetBinaryLogEnable has been called, and the
            // error goes out through LogE at level 1.
            LogService.LogE(1,
                    "LogService",
                    "INI load fail : " + ex);
        }
    }
}
