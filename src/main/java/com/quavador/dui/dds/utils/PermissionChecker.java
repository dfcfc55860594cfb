/*
 * Tests runtime permissions with ContextCompat.checkSelfPermission against the application context
 * taken at construction. DeviceInfoUtil uses it to decide whether phone identifiers may be read.
 */
package com.quavador.dui.dds.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private final Context appContext;

    public PermissionChecker(Context context) {
        appContext = context.getApplicationContext();
    }

    // true when any of the given permissions is denied
    public boolean lacksAnyPermission(String... providedPermissions) {
        // With no permissions passed the loop is skipped and false is returned; otherwise it stops
        // at the first denied one.
        boolean anyDenied = false;
        for (String perm : providedPermissions) {
            if (isPermissionDenied(perm)) {
                anyDenied = true;
                break;
            }
        }
        return anyDenied;
    }

    // true when the permission is denied
    private boolean isPermissionDenied(String permissionName) {
        int permissionStatus = ContextCompat.checkSelfPermission(appContext, permissionName);
        return permissionStatus == PackageManager.PERMISSION_DENIED;
    }
}
