/*
 * Holds three tags pulled from a retriever whose data source is already set.
 */
package com.almedor.mboso_tamu;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file or asset track; each may be null.
 */
class TrackInfo {
    /**
     * Package-private and set only by read; any of them may be null.
     */
    String artist, album, year;

    /**
     * Reads the tags from a retriever that has its data source; null when none is readable.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // All three null is reported as null, so callers test a single reference; one tag alone,
        // e.g. only a year, keeps the object.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
