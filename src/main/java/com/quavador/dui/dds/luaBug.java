/*
 * Turns a Lua-side error message into a Java crash. postException logs the message, tries to
 * append it to a timestamped file under external storage, and then throws LuaCrashException
 * whether or not the file was written. saveCrashLog frames each message with DUI CRASH banner
 * lines and reports success only when it wrote to the file.
 */
package com.quavador.dui.dds;

import android.os.Environment;

import com.quavador.ailog.AILog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class luaBug {
    /**
     * Private constructor, so there are no instances and the class works through its static
     * method.
     */
    private luaBug() {
    }
    public static void postException(String errorMsg) {
        AILog.d("luaBug", errorMsg);
        // Both branches throw the same exception; the result only decides whether the failure to
        // write is logged.
        if (saveCrashLog(errorMsg)) {
            throw new LuaCrashException(errorMsg);
        } else {
            AILog.d("luaBug", "create luacrash log file failed!!!");
            throw new LuaCrashException(errorMsg);
        }
    }

    private static boolean saveCrashLog(String crash) {
        boolean result = false;
        try {
            // Names have second resolution, so two crashes in the same second share a file; the
            // later one is appended to it.
            SimpleDateFormat timeFmt = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
            File dir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "duicrash");
            // If the duicrash directory neither exists nor can be created, nothing is written and
            // false is returned.
            if (dir.exists() || dir.mkdirs()) {
                File file = new File(
                        Environment.getExternalStorageDirectory()
                                + File.separator
                                + "duicrash"
                                + File.separator
                                + "luacrash_"
                                + timeFmt.format(new Date()) + ".txt");
                if (!file.exists()) {
                    // If createNewFile returns false, the method reports failure without writing.
                    if (file.createNewFile()) {
                        PrintWriter out = new PrintWriter(
                                new FileOutputStream(file));
                        out.write("===================DUI CRASH===================\r\n");
                        out.write(crash);
                        out.write("\r\n===================DUI CRASH===================");
                        out.flush();
                        out.close();
                        result = true;
                    }
                } else {
                    // The appended text starts with a line break so the new banner does not join
                    // the previous entry's closing banner.
                    PrintWriter out = new PrintWriter(new FileOutputStream(file, true));
                    out.write("\r\n===================DUI CRASH===================\r\n");
                    out.write(crash);
                    out.write("\r\n===================DUI CRASH===================");
                    out.flush();
                    out.close();
                    result = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Unchecked, so postException can throw it to any caller without a throws clause.
     */
    static class LuaCrashException extends RuntimeException {
        public LuaCrashException(String crash){
            super(crash);
        }
    }

}
