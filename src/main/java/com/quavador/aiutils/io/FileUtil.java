/*
 * Wraps FileUtils so that reading or deleting a file works from a path string.
 */
package com.quavador.aiutils.io;

import com.quavador.dui.dds.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * The file's text, or "" when it cannot be read.
     */
    public static String readFileContent(String path) {
        try {
            return FileUtils.readFile(path);
        } catch (IOException e) {
            // Only IOException is caught; any other exception from FileUtils.readFile reaches the
            // caller.
            return "";
        }
    }

    public static boolean deletefile(String path) {
        return FileUtils.deleteFile(new File(path));
    }
}
