package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and themes read from theme attributes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource (e.g. a theme) that attr names in the context's theme, 0 without one. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the theme (or overlay) themeResId applied on top. */
    public static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallback without one. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return readColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour that attr holds in the context's theme. */
    public static int getAttrColor(Context context, int attr) {
        return readColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
