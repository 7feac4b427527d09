/*
 * Reports whether a package is installed by asking PackageManager for its info and treating a
 * NameNotFoundException as not installed.
 */
package com.bravebex.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class EnvironmentUtils {

    public static boolean isPackageInstalled(final String packageName, final Context context) {
        final PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
