package com.quavador.aiutils.io;

import android.content.Context;

import java.io.File;

public class SysPropUtil {

    /**
     * The folder of the device's etc configuration files, which AssetsUtil.readProp reads before
     * the bundled asset configuration.
     */
    public static String getAiosConfPath(Context ctx) {
        // The path is returned whether or not the folder exists.
        return new File(ctx.getFilesDir(), "etc").getAbsolutePath();
    }
}
