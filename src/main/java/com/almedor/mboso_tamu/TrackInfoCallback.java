package com.almedor.mboso_tamu;

/**
 * Receives the tags read by TrackInfoFetchTask or AssetInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    /** info is null when no tag could be read. */
    void onTrackInfo(TrackInfo info);
}
