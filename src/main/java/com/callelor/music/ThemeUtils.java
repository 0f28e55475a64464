package com.callelor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and resources read from the current theme or from a theme overlay. */
public class ThemeUtils {

    /** The resource id that a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that applies the theme themeResId over the context's own theme. */
    public static Context getStyledTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the active colour dimmed when it has none. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = array.getColor(0, dim(activeColor));
        array.recycle();
        return color;
    }

    /** The colour a theme attribute resolves to, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The primary (toolbar) colour of the theme themeResId. */
    public static int getThemeColor(Context context, int themeResId) {
        return resolveColor(getStyledTheme(context, themeResId), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return (luminance >= 128) ? Color.BLACK : Color.WHITE;
    }

    /** The active colour blended halfway into the background colour themeColor. */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(themeColor)) / 2,
                (Color.green(activeColor) + Color.green(themeColor)) / 2,
                (Color.blue(activeColor) + Color.blue(themeColor)) / 2);
    }

    /** The colour at half its alpha. */
    private static int dim(int color) {
        return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
    }
}
