/*
 * Fetches a remote track's tags off the main thread. doInBackground opens the first URL with a
 * retriever and returns the result of TrackInfo.read. onPostExecute hands that result to the
 * callback on the main thread.
 */
package com.almedor.mboso_tamu;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a remote file track.
 */
class TrackInfoFetchTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    TrackInfoFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read; the empty map selects the URL-with-headers overload.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened reports null, the same as a track without tags.
            return null;
        } finally {
            try {
                // Released on every path, including the failure path.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
