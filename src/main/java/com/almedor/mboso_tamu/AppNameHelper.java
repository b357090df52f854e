/*
 * Gives the app's label as a resource id and resolves an id to text; getName hands the id to
 * getString, which throws Resources.NotFoundException for 0.
 */
package com.almedor.mboso_tamu;

import android.content.Context;

/** The app's name, the fallback subject of the "Listening to" text. */
final class AppNameHelper {
    /** The string resource id of the application label (0 when the label is not a resource). */
    static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
