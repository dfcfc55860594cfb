/*
 * Collects device and app facts into an auth info string and derives a device id. buildAuthInfo
 * fills a DeviceInfo from package data, Build constants, screen size and either the caller's id or
 * getDeviceId. getDeviceId hashes IMEI and serial when phone permission is granted and at least
 * one of them is present, and otherwise falls back to the per-install id from InstallationId.
 * getAppSignature hashes the signing certificate with SHA-256 and formats it through bytesToHex.
 */
package com.quavador.dui.dds.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.quavador.aiutils.device.DeviceUtil;
import com.quavador.dui.dds.auth.DeviceInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceInfoUtil {

    public static String getAppSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // Returns on the first signature only; an empty array, a missing package or no SHA-256
            // provider all give the empty string.
            for (int i = 0; i < packageInfo.signatures.length; i++) {
                Signature sig = packageInfo.signatures[i];
                MessageDigest md = null;
                md = MessageDigest.getInstance("SHA-256");
                md.update(sig.toByteArray());
                return bytesToHex(md.digest());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        return "";
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, true);
    }

    /**
     * Convert the bytes to a hex string. Optionally use colons to separate
     * each byte.
     */
    public static String bytesToHex(byte[] bytes, boolean includeColonSpace) {
        final StringBuilder buff = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            // Integer.toHexString sign-extends, so a negative byte gives eight digits of which
            // only the last two are kept, and a small value gets a leading zero: -1 gives ffffffff
            // then FF, 10 gives a then 0A.
            String hexString = Integer.toHexString(bytes[i]);
            int length = hexString.length();
            if (length == 1) {
                hexString = "0" + hexString;
            }
            if (length > 2) {
                hexString = hexString.substring(length - 2, length);
            }

            buff.append(hexString.toUpperCase());
            // Colons go only between bytes, so bytes 10 and -1 yield 0A:FF with no trailing
            // separator.
            if (includeColonSpace && i < bytes.length - 1) {
                buff.append(':');
            }
        }
        return buff.toString();
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);

    }

    public static String getScreenSize(Context context) {
        int[] resolution = DeviceUtil.getScreenResolution(context);
        // Joins the first two entries of the resolution array with an asterisk, e.g. 1080 and 1920
        // give 1080*1920.
        return resolution[0] + "*" + resolution[1];
    }

    // true when READ_PHONE_STATE is denied (see PermissionChecker)
    public static boolean lacksPhonePermission(Context context) {
        return new PermissionChecker(context).lacksAnyPermission(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * <p>deviceId由IMEI(唯一设备号)和SERIAL(唯一序列号)生成</p>
     * installationId写入应用私有目录作为deviceId
     */
    public static String getDeviceId(Context context) {

        String deviceId;
        // 没有电话权限时使用installationId
        if (lacksPhonePermission(context)) {
            deviceId = InstallationId.getInstallationId(context);
            return deviceId;
        } else {
            String imei = DeviceUtil.getImei(context.getApplicationContext());
            String serial = Build.SERIAL;
            // Both values missing falls back to the install id; when only one is missing it is
            // replaced by a fixed placeholder so the id still depends on the other.
            if (TextUtils.isEmpty(imei) && TextUtils.isEmpty(serial)) {
                deviceId = InstallationId.getInstallationId(context);
                return deviceId;
            } else {
                //拼接IMEI和SERIAL生成UUID
                if (TextUtils.isEmpty(imei)) {
                    imei = "unkown";
                } else if (TextUtils.isEmpty(serial)) {
                    serial = "unkown";
                }
                // nameUUIDFromBytes builds an MD5-based version 3 UUID, so the same IMEI and
                // serial always give the same id; the bytes come from the platform default
                // charset.
                deviceId = UUID.nameUUIDFromBytes((imei + serial).getBytes()).toString();
                return deviceId;
            }
        }
    }

    public static String buildAuthInfo(Context context, String customerDeviceId) {
        DeviceInfo info = new DeviceInfo();
        info.applicationLabel = getAppName(context);
        info.applicationVersion = DeviceUtil.getVersionName(context);
        info.buildDevice = Build.DEVICE;
        info.buildManufacture = Build.MANUFACTURER;
        info.buildModel = Build.MODEL;
        info.buildSdkInt = String.valueOf(Build.VERSION.SDK_INT);
        info.displayMatrix = getScreenSize(context);
        info.packageName = context.getPackageName();
        // Both null and empty customer ids count as absent, and the derived id is used instead.
        if (TextUtils.isEmpty(customerDeviceId)) {
            info.deviceId = getDeviceId(context);
        } else {
            info.deviceId = customerDeviceId;
        }
        info.platform = "android";
        info.buildVariant = getBuildType(context);
        return info.toString();
    }

    public static String getBuildType(Context context) {
        String buildType = "release";
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Reads the debuggable flag of the running app; any exception keeps the release
            // default.
            buildType = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
        } catch (Exception e) {
        }
        return buildType;
    }
}
