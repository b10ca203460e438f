/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onRestart() {
    }
}
