/*
 * Holds the records of one cache file in a HashMap guarded by the map's own lock. load and save
 * convert to and from JSON through AtomicFile, so an interrupted write leaves the previous file
 * readable. Setters create records on demand through obtain, and listeners are called outside the
 * lock. mergeFrom folds another map into this one and has superseded download files removed
 * through FileDeleteTask, reporting to cacheMapListener. The static context must be set before
 * getDirectory, createPath, or getFilePath for a file name is used.
 */
package com.almedor.mboso_tamu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records of one cache file, URL -> CacheItem; safe to use from several threads.
 * Downloaded files live in one folder under the app's external files dir; a record keeps only
 * the file's name. Saved as JSON: {"<url>": {"saved": b, "fileName": s, "status": s, "progress": n}, ...}.
 */
public class AudioCacheMap
{
    interface CacheMapListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** The application context, set by AudioCacheService.onCreate; it locates the cache folder. */
    private static Context context;
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Both listeners are read once into a local before use, so clearing one between the null check
     * and the call cannot cause a NullPointerException.
     */
    StatusListener statusListener;
    CacheMapListener cacheMapListener;

    AudioCacheMap(CacheMapListener listener)
    {
        cacheMapListener = listener;
    }

    static void setContext(Context c)
    {
        context = c.getApplicationContext();
    }

    /**
     * The file of url's kept download in the screens' current cache ("audio_cache.dat"), or null
     * when it has none on disk; the player and the ringtone service fall back to the URL then.
     */
    static String findDownload(String url)
    {
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // A kept record is not enough: the file must still exist, so a download removed from
        // storage, or a cache not registered, makes callers fall back to the URL.
        return cache != null && cache.isCached(url) && new File(cache.getFilePath(url)).exists() ? cache.getFilePath(url) : null;
    }

    static AudioCacheMap load(File file) throws IOException, JSONException
    {
        // readFully reads the base file, restoring the backup an interrupted AtomicFile write left
        // behind; a missing file throws FileNotFoundException, which AudioCacheLoader reports
        // separately.
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.saved = o.optBoolean("saved");
            // save drops the key when fileName is null, because JSONObject.put with null removes
            // the mapping, and this fallback turns the absent key back into null.
            item.fileName = o.optString("fileName", null);
            // A missing status becomes NONE; an unknown name makes valueOf throw
            // IllegalArgumentException, failing the whole load.
            item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
            // A download cut off with its process is queued again.
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            item.progress = o.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    void save(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        // Only the copy into JSON holds the lock; the disk write runs outside it so other threads
        // are not blocked on I/O. Changes made during the write wait for the next save.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            // finishWrite syncs and replaces the file; on failure failWrite discards the partial
            // write and keeps the previous file, then the error goes to the caller.
            atomicFile.finishWrite(out);
        }
        catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Takes in the records of other. A record here with a kept download is only replaced by one
     * that has a download too; a replaced download whose file differs is deleted.
     */
    void mergeFrom(AudioCacheMap other)
    {
        // other is copied under its own lock first, and this map is locked per entry afterwards.
        // The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> entries = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem theirs = entry.getValue(), mine;
            synchronized (this) {
                mine = items.get(entry.getKey());
                // Example: mine saved with a.mp3 and theirs not saved keeps mine. Mine saved a.mp3
                // and theirs saved b.mp3 is replaced and a.mp3 deleted. Theirs saved a.mp3 is
                // replaced and nothing is deleted.
                if ((mine != null) && mine.saved && !theirs.saved) {
                    continue;
                }
                items.put(entry.getKey(), theirs);
            }
            // Runs after the lock is released, since deleteFile checks the disk and starts a task.
            if ((mine != null) && mine.saved && (mine.fileName != null) && !mine.fileName.equals(theirs.fileName)) {
                deleteFile(entry.getKey(), mine.fileName);
            }
        }
    }

    private void deleteFile(final String key, String name)
    {
        // The name is resolved in getDirectory(); when the file is already gone no task starts and
        // the listener hears nothing.
        final String path = new File(getDirectory(), name).getPath();
        if (!new File(path).exists()) {
            return;
        }
        // The listener is read when the task reports, not when it starts, so whichever listener is
        // set at that moment is the one told.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            @Override
            public void onResult(boolean deleted)
            {
                CacheMapListener listener = cacheMapListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, deleted);
                }
            }
        }).execute(path);
    }

    /** True when the download of key is kept; its file may have gone since (callers check). */
    boolean isCached(String key)
    {
        // Example: a saved record with fileName "x.mp3" gives a non-empty path and true; a saved
        // record whose fileName is null gives "" and false.
        return getItem(key).saved && (getFilePath(key).length() > 0);
    }

    synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /** A copy of the record, or CacheItem.empty() when there is none. */
    @NonNull
    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * The path of the file for key, "" when there is none. The screens also pass a record's
     * fileName as key, which gives that file's path.
     */
    @NonNull
    synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        // A name containing '/' gives "", so a URL key without a record never maps to a path.
        // Example: key "ab12.mp3" with no record gives the external files dir plus
        // audio_cache/ab12.mp3.
        return ((name == null) || (name.length() == 0) || (name.indexOf('/') >= 0)) ? "" : new File(getDirectory(), name).getPath();
    }

    synchronized void setSaved(String key, boolean saved)
    {
        obtain(key).saved = saved;
    }

    /**
     * The listener runs on the caller's thread after the lock is released, so it can call back
     * into this map without contending for a held lock.
     */
    void setStatus(String key, CacheItem.CacheStatus status)
    {
        synchronized (this) {
            obtain(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    CacheItem.CacheStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    /** Stores the playback position of key. */
    synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    String getDirectory()
    {
        // Depends on the static context set by setContext; before that call this throws
        // NullPointerException.
        return new File(context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /** A path in getDirectory() named after the URL, with the URL's file extension. */
    String createPath(String url)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // nameUUIDFromBytes is deterministic, so the same URL always yields the same name and a
        // repeated download lands on its earlier file. Example: .../song.mp3 gives <uuid>.mp3, and
        // .../song gives just <uuid>.
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        return new File(getDirectory(), (extension.length() > 0) ? name + "." + extension : name).getPath();
    }

    /** path is a file in getDirectory(): only its name is kept. */
    synchronized void setPath(String key, String path)
    {
        // Only the name is kept; getFilePath rebuilds the full path from getDirectory(), so PATH
        // must lie in that folder to be found again.
        obtain(key).fileName = new File(path).getName();
    }

    private CacheItem obtain(String key)
    {
        // Callers hold the lock. Every setter comes through here, so setting any field of an
        // unknown key creates its record with the other fields at CacheItem's defaults.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
