/*
 * Single callback through which cache entries report each status change under their key.
 */
package com.almedor.mboso_tamu;

/** Told of every status set on an AudioCacheMap entry. */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
