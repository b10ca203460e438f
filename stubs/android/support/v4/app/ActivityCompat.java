/*
 * Stand-in for the Android support library's ActivityCompat, which no registry here serves.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Before runtime permissions every permission in the manifest is granted
        int[] results = new int[permissions.length];
        for (int index = 0; index < permissions.length; index++) {
            results[index] = checkSelfPermission(activity, permissions[index]);
        }
        // Calls back at once, unlike the support library, which posts it.
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }
}
