/*
 * Reports whether every permission grant result equals PackageManager.PERMISSION_GRANTED; an empty
 * array counts as all granted.
 */
package de.calvavio.norcamps.util;

import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
