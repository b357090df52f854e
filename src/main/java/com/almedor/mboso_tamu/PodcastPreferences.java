/*
 * Returns the one player mode every time; the context argument is never read.
 */
package com.almedor.mboso_tamu;

import android.content.Context;

/** Player settings. There is one player mode and no setting that changes it. */
final class PodcastPreferences {
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
