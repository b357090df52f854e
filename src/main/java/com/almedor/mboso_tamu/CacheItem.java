/*
 * Holds one URL's cache state in public mutable fields that callers read and set directly; empty()
 * gives a fresh record and copy() a detached one.
 */
package com.almedor.mboso_tamu;

/**
 * The cache record of one URL: whether its download is kept, the name of its file inside the
 * cache directory, its status and the stored playback position in milliseconds.
 */
public class CacheItem
{
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean saved;
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /** A fresh record, for a URL the cache does not hold. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies every field, so later changes to the copy leave this record untouched; the fileName
     * String is shared but cannot change.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
