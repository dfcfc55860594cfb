/*
 * Static helpers that read device facts from a Context: the external cache path, IMEI, screen size
 * in pixels, app version name and a JSON hardware summary built from Build fields and that screen
 * size. The IMEI, version and summary give "" or "{}" when they fail, instead of throwing.
 */
package com.quavador.aiutils.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.quavador.aiutils.io.AssetsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {

    public static String getExternalCacheBlocking(Context ctx, int tryTimes) {
        // tryTimes is passed on to AssetsUtil unchanged.
        return AssetsUtil.getExternalCacheBlocking(ctx, tryTimes);
    }

    /**
     * The device's IMEI, or "" when there is none or it may not be read.
     */
    @SuppressWarnings("deprecation")
    public static String getImei(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // tm is null when the service is unavailable, and getDeviceId itself may return null;
            // both give "".
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // Any exception gives "", including the SecurityException that getDeviceId throws when
            // the phone-state permission is missing.
            return "";
        }
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenResolution(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static String getVersionName(Context ctx) {
        try {
            // versionName can be null when the manifest declares none; that case is mapped to "".
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String queryHardwareInfo(Context ctx) {
        // A 1080 by 1920 display becomes the "screen" value "1080*1920".
        int[] resolution = getScreenResolution(ctx);
        try {
            return new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("device", Build.DEVICE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("screen", resolution[0] + "*" + resolution[1])
                    .toString();
        } catch (JSONException e) {
            // On a JSONException the result is empty JSON rather than a partial object.
            return "{}";
        }
    }
}
