/*
 * Marks one download as finished in a cache file and writes that file at once, as a foreground
 * CacheWorkerService job. The SAVED reply carries every original extra, so the receiver gets
 * AUTOPLAY and AUTOPLAY_INTENT back unchanged; ERROR carries only KEY.
 */
package com.almedor.mboso_tamu;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's content) and saves that file, in the foreground. Replies SAVED
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY.
 */
public class AudioCacheUpdater extends CacheWorkerService
{
    public AudioCacheUpdater()
    {
        super(R.id.audio_cache_updater_notification);
    }

    @Override
    void handle(Intent intent)
    {
        String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.almedor.mboso_tamu.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            // When the cache is not in memory it is loaded, or started empty if the file does not
            // exist yet, then registered so later readers share this map and its new record.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                AudioCacheService.registerCache(filename, map);
            }
            // setPath keeps only the file name of PATH, and each of the three setters creates the
            // record for KEY when it is missing.
            map.setPath(key, intent.getStringExtra("com.almedor.mboso_tamu.extra.PATH"));
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        Intent reply = new Intent("com.almedor.mboso_tamu.AudioCacheUpdater.broadcast." + result);
        send("SAVED".equals(result) ? reply.putExtras(intent) : reply.putExtra("com.almedor.mboso_tamu.extra.KEY", key));
    }
}
