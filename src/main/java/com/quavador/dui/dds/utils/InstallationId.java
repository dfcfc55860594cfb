/*
 * Gives each install a stable random id. The first call writes a random UUID to a file in the
 * app's private files directory if none exists, reads the file back and caches the text in a
 * static field that later calls return. The method is synchronized, so concurrent first calls
 * cannot both create the file, and any I/O failure surfaces as a RuntimeException.
 */
package com.quavador.dui.dds.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Set a unique identifier for each app installation.
 */
public class InstallationId {

    private static String installationId = null;

    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installationFile = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installationFile.exists()) {
                    writeIdFile(installationFile);
                }
                // The id is always taken from the file, so a file left by an earlier run is reused
                // as it stands.
                installationId = readIdFile(installationFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }

    private static String readIdFile(File installationFile) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installationFile, "r");
        byte[] bytes = new byte[(int) f.length()];
        try {
            f.readFully(bytes);
        } finally {
            f.close();
        }

        // The whole file becomes the id, decoded with the default charset and not trimmed.
        return new String(bytes);
    }

    private static void writeIdFile(File installationFile) throws IOException {
        FileOutputStream out = new FileOutputStream(installationFile);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // a partial id file would be read as the id later
            installationFile.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
