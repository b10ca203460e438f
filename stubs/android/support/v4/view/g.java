/*
 * Stand-in for the Android support library's obfuscated menu item helper `g`, which no registry
 * here serves: b shows an indeterminate progress in place of the item, a hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static void b(MenuItem item) {
        item.setActionView(com.brabevio.Hi4MusicStudio.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
