/*
 * Looks up the manifest label of a screen whose class name, relative to the app's package, sits at
 * a given index of the activity_000_classes array. An index outside the array, or a class the
 * package manager cannot find, yields an empty string rather than an exception.
 */
package com.brabevio.Hi4MusicStudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in activity_000_classes, as their manifest labels give them.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    static String get(Context context, int activityIndex) {
        String[] activityClasses = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((activityIndex < 0) || (activityIndex >= activityClasses.length)) {
            return "";
        }
        try {
            // The array holds names relative to the package, so the package name and a dot are put
            // in front before the lookup.
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + activityClasses[activityIndex]);
            PackageManager packageManager = context.getPackageManager();
            return String.valueOf(packageManager.getActivityInfo(component, 0).loadLabel(packageManager));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
