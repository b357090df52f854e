/*
 * Loads one cache file into memory for AudioCacheService as a CacheWorkerService job and
 * broadcasts the outcome under an action suffix.
 */
package com.almedor.mboso_tamu;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files dir and registers its map under
 * that name, then reports LOADED; or FILE_NOT_FOUND or ERROR. Each reply echoes the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends CacheWorkerService
{
    public AudioCacheLoader()
    {
        super(0);
    }

    @Override
    void handle(Intent intent)
    {
        String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
        String result;
        try {
            // registerCache runs only after load succeeded, so a failed read leaves any map
            // already registered under filename as it was.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        send(new Intent("com.almedor.mboso_tamu.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
