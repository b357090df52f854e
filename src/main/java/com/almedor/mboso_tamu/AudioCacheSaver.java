/*
 * Writes one registered cache map to disk as a foreground CacheWorkerService job, using the
 * saver's notification id, and broadcasts the result.
 */
package com.almedor.mboso_tamu;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files dir, in the
 * foreground, and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheWorkerService
{
    public AudioCacheSaver()
    {
        super(R.id.audio_cache_saver_notification);
    }

    @Override
    void handle(Intent intent)
    {
        String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        // A file name with no registered map is reported as ERROR without touching the file, so an
        // unloaded cache never overwrites the stored one.
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        send(new Intent("com.almedor.mboso_tamu.AudioCacheSaver.broadcast." + result)
                .putExtra("com.almedor.mboso_tamu.extra.FILENAME", filename));
    }
}
