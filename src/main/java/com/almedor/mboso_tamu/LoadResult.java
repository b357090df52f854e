/*
 * Plain holder filled in by HtmlFetchTask. Its numeric fields stay 0 unless the page parsed, and
 * empty() always returns the same object, whose title is empty.
 */
package com.almedor.mboso_tamu;

/**
 * A live stream server's status: the fields of its /7.html page.
 */
class LoadResult {
    /** The one "no metadata" instance; screens compare with it by identity. */
    private static final LoadResult EMPTY = new LoadResult("");

    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    LoadResult(String songTitle) {
        this.songTitle = songTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
