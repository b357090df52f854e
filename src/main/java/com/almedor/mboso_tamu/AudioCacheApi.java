/*
 * Declares the cache operations screens use, keyed by track URL; getItem and getFilePath are
 * declared never to return null.
 */
package com.almedor.mboso_tamu;

import android.support.annotation.NonNull;

/** What the screens ask of the download cache. */
public interface AudioCacheApi
{
    boolean isCached(String key);

    boolean contains(String key);

    @NonNull
    CacheItem getItem(String key);

    @NonNull
    String getFilePath(String key);

    boolean downloadItem(String key);

    void setCurrentFile(@NonNull String filename);
}
