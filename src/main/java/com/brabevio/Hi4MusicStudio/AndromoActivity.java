package com.brabevio.Hi4MusicStudio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: a framework action bar as toolbar, the hooks a screen
 * overrides, and each hook called once from the lifecycle.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Inflates the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called once the toolbar's colours are known; -1 means the colour is not known.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * This is final, so screens keep state across configuration changes by overriding
     * onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up leads to the parent screen only where there is one to reach
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's colours go to the screen once its views are made
        TypedArray colors = obtainStyledAttributes(new int[]{android.R.attr.textColorPrimaryInverse, R.attr.colorPrimary});
        // Index 1 is colorPrimary and index 0 is textColorPrimaryInverse, following the order of
        // the attribute array. An opaque white theme colour also reads as -1, so it counts as
        // unknown.
        int toolbarColor = colors.getColor(1, -1);
        int toolbarTextColor = colors.getColor(0, -1);
        // The styled attributes are handed back as soon as both colours are read.
        colors.recycle();
        ActionBar actionBar = getActionBar();
        if (getHandleCustomWindowColor() && (actionBar != null) && (toolbarColor != -1)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
        }
        onToolbarSwatchReady(toolbarColor, toolbarTextColor);
        // Ads load once the screen is up
        getWindow().getDecorView().post(new Runnable() {
            // Posted to the decor view, this runs after the current main-thread work. A screen
            // that is already finishing by then loads no ads.
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is logged on every resume, not just the first, so each return to the screen is
        // counted.
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and returns to whatever is under it in the task, not to a named
        // parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the screen's options menu set-up; the flag is kept for screens that add their own
     * items after the inflated ones.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Tells whether a screen has a parent screen, other than itself, among its parent classes.
     */
    public static class ParentChecker {

        /**
         * Gives true as soon as one listed parent class is not this screen's own class. An empty
         * list, or a screen that is not an AndromoActivity, gives false.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                String packagePlusDot = activity.getPackageName() + ".";
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!activity.getClass().getName().equals(packagePlusDot + className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
