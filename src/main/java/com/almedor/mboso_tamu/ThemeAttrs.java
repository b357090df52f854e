/*
 * Reads values from a context's theme. Resource ids come through resolveAttribute, and colours
 * through a one-entry styled-attribute array. wrapTheme returns a context whose theme carries an
 * overlay style, and the colour getters then read from that theme.
 */
package com.almedor.mboso_tamu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from theme attributes. */
final class ThemeAttrs {
    /** The resource an attribute of the context's theme points at; 0 when it does not resolve. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at another attribute ends at
        // the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a theme (overlay) style applied over its own theme. */
    static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryColor(Context themed) {
        // Gives 0 (fully transparent) when the theme has no colorPrimary.
        return resolveColor(themed, R.attr.colorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    static int getSecondaryColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of an attribute of the context's theme; 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        // A one-element array, so the colour sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // Recycle returns the array to a shared pool, so the value is read first and the array is
        // not used after.
        a.recycle();
        return color;
    }
}
