/*
 * Looks up theme attributes on a context's theme or on a theme built from a style id. Every colour
 * lookup goes through getColor, which reads one attribute and falls back to the given default when
 * the theme has no value for it.
 */
package com.brabevio.Hi4MusicStudio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource id an attribute of the context's theme points at, or 0.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the value they end at.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme getTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray colors = theme.obtainStyledAttributes(new int[]{attr});
        int color = colors.getColor(0, defaultColor);
        // The colour is copied out before the TypedArray is recycled, so recycling loses nothing;
        // the array must not be used after this.
        colors.recycle();
        return color;
    }
}
