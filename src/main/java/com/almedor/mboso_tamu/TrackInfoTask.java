package com.almedor.mboso_tamu;

import android.os.AsyncTask;

/**
 * Common type of the track info fetches, so a screen can hold and cancel whichever one runs.
 * A cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
