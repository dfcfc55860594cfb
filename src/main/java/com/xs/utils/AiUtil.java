package com.xs.utils;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public class AiUtil {

    /**
     * Free megabytes where the resources are unzipped: the external files dir, else the internal one.
     */
    public static long megabytesAvailable(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (dir == null || !dir.exists()) {
            dir = context.getFilesDir();
        }
        StatFs stat = new StatFs(dir.getPath());
        // Integer division rounds down, so less than 1 MB free gives 0.
        return stat.getAvailableBytes() / (1024 * 1024);
    }
}
