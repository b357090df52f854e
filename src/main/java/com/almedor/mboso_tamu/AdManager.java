/*
 * Keeps ad slots empty: showContentAd collapses the given layout with GONE so it takes no room,
 * and refresh does nothing, so screens may call both at any time.
 */
package com.almedor.mboso_tamu;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad network, so no ad is ever loaded or shown.
 */
final class AdManager {
    /** Hides the layout that would hold the content ad, so it takes no space. */
    static void showContentAd(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    /** Would reload the ads when a screen returns; with no ads there is nothing to reload. */
    static void refresh() {
    }
}
