/*
 * Resolves single theme attributes through a one-entry TypedArray that each method recycles as
 * soon as the value is read. The Context overloads read the context's current theme. obtainTheme
 * builds a separate copy with a style layered on top, which the Theme overloads can then read
 * without changing the context's theme.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Reads resource ids and colours from theme attributes. */
public final class ThemeAttributes {

    /** The resource id the theme attribute points to, or 0 when it is unset. */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        // Recycled only after the value has been read, since a recycled array must not be used.
        values.recycle();
        return resId;
    }

    /** The context's theme with the style styleRes applied on top. */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies rather than modifies, so the context's own theme stays unchanged.
        theme.setTo(context.getTheme());
        // force=true lets the style's values replace ones already set in the copied theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour, black when unset. */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallback when unset. */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour the context's theme attribute resolves to, 0 when unset. */
    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        // The fallback is returned when the attribute is unset.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
