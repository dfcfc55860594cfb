/*
 * Small file helpers: a recursive delete that reports whether every deletion succeeded, a
 * whole-file read as text and a write that creates or truncates the target. Reading and writing
 * both use the platform default charset and close their streams in finally blocks.
 */
package com.quavador.dui.dds.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    public static boolean deleteFile(File dirOrFile) {
        boolean result = true;
        // A null argument counts as nothing to delete and reports success.
        if (dirOrFile == null) {
            return true;
        }
        if (dirOrFile.isDirectory()) {
            String[] children = dirOrFile.list();
            for (int i = 0; i < children.length; i++) {
                // deleteFile runs before result is checked, so every child is still tried after
                // one fails; result stays true only if all succeed.
                if ((deleteFile(new File(dirOrFile, children[i]))) && result) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else {
            result = dirOrFile.delete();
        }

        return result;

    }

    public static String readFile(String pathname) throws IOException {
        StringBuffer contentBuffer = new StringBuffer();
        InputStream inputStream = new FileInputStream(pathname);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line = br.readLine();
            while (line != null) {
                contentBuffer.append(line);
                // Every line, the last included, gets a newline and readLine drops carriage
                // returns, so a file holding a\r\nb reads back as a\nb\n.
                contentBuffer.append("\n");
                line = br.readLine();
            }
        } finally {
            br.close();
            inputStream.close();
        }
        return contentBuffer.toString();
    }

    /**
     * 写内容到指定文件
     *
     * @param content     内容
     * @param toFilename  目标文件
     */
    public static void writeFile(String content, String toFilename) throws IOException {
        // Write errors reach the caller as the declared IOException.
        FileOutputStream fos = new FileOutputStream(toFilename);
        try {
            // The platform's default charset is used. The stream is closed even if the write
            // throws.
            fos.write(content.getBytes());
        } finally {
            fos.close();
        }
    }
}
