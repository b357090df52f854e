/*
 * Runs as an Android service that tracks audio downloads in an AudioCacheMap tied to a named cache
 * file, and drives helper services that download, load, save and update those entries. Callers
 * reach it through the binder or through action intents. It starts FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater with intents, and learns how each ended
 * from local broadcasts caught by four inner receivers. The receivers update item status, keep the
 * pending-URL set and the active-download count in step, and re-broadcast AudioCache events for
 * listeners. Status changes stamp lastChangeTime, and a save starts when that is newer than the
 * last finished save, for example when the last active download ends or the service is destroyed.
 * A static registry maps cache file names to maps so that a loaded or saved file can be found by
 * name.
 */
package com.almedor.mboso_tamu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheApi both to bound clients, through the LocalBinder returned by onBind, and to
 * intents handled in onStartCommand; both paths act on the same cache field.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * The same id is used by startForeground and by notificationManager.notify, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    private final static int AUDIO_DOWNLOAD_NOTIFICATION = R.id.audio_download_notification;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service. It is created
     * lazily by registerCache and keyed by cache file name; a ConcurrentHashMap is used because it
     * is reached from static methods.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Each map this service adopts gets this listener: the initializer, switchToFile, onCreate and
     * the merge-and-delete LOADED path all attach it. Deletions done inside a map therefore
     * surface as the same DELETED or ERROR broadcasts that delete() sends.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener()
    {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean success)
        {
            if(success) {
                sendDeleted(key, path);
            }
            else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFilename, read by every API method. It is swapped by switchToFile and by the
     * merge-and-delete LOADED handler, and set to null in onDestroy, which is why each accessor
     * checks it for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * URLs whose download outcome is still awaited, added by download() and by DOWNLOADING
     * broadcasts. The receivers set it back to null when it empties, so every reader must allow
     * null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of item status changes; itemListener forwards to it after
     * broadcasting.
     */
    private StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight. loadFile ignores a second request for the
     * same name until a LOADED, CANCELLED, ERROR or FILE_NOT_FOUND handler clears it back to "".
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight. startSaver drops a repeat request for this
     * name, and the saver receiver accepts only broadcasts that carry it.
     */
    private String savingFilename;
    /**
     * Time the current save started. On SAVED it becomes lastSaveTime, so changes made while the
     * save ran still count as unsaved.
     */
    private long savingStartTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads that still hold the foreground notification. It is raised once per
     * queued download and lowered by terminal broadcasts; when it drops to zero or below it is
     * clamped to 0, a save is tried and foreground ends.
     */
    private int activeDownloads;

    /**
     * Registers map under cacheName, or removes the entry when map is null. Null or empty names
     * are ignored, and a second call with the same name replaces the earlier map.
     */
    public static void registerCache(String cacheName, AudioCacheMap map)
    {
        if((cacheName != null) && (cacheName.length() > 0)) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(map != null) {
                    // put replaces any map already registered under this name, so the latest
                    // caller wins.
                    cacheMaps.put(cacheName, map);
                }
                else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name; callers treat null as "not yet loaded".
     */
    public static AudioCacheMap findCache(final String cacheName)
    {
        AudioCacheMap map = null;
        if((cacheName != null) && (cacheName.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(cacheName);
            }
        }
        return map;
    }
    /**
     * Cache file the current map belongs to. "" means no file has been chosen yet, and
     * setCurrentFile treats that as the case where current entries should be merged into the first
     * file chosen.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends; the saver receiver loads it, and loadFile clears
     * it when it starts that same file.
     */
    private String nextFilename = "";
    /**
     * Set whenever an item status changes or a load merges content; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED; both stamps begin at 0, so nothing is
     * unsaved until the first status change.
     */
    private long lastSaveTime;

    /**
     * Attached to the current map as its statusListener, so every status change in that map passes
     * through here.
     */
    private StatusListener itemListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            // Stamping the time first is what marks the map as changed; without it saveIfChanged
            // would skip saving new statuses.
            lastChangeTime = System.currentTimeMillis();
            android.content.Intent intent = new android.content.Intent();
            intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.almedor.mboso_tamu.extra.STATUS", status.name());
            intent.putExtra("com.almedor.mboso_tamu.extra.FILE", key);
            // Sent through the local manager, so only receivers in this app process see
            // STATUS_CHANGE, with the status enum name and the item key.
            broadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Assigned in onCreate; every send method and receiver registration relies on it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheService()
    {
    }

    /**
     * Saves the current map under filename; an empty or null name is dropped inside startSaver.
     */
    private void saveFile(final String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Starts AudioCacheLoader for filename unless that same file is already loading. If filename
     * was queued as nextFilename, the queue is cleared so that the saver receiver does not request
     * it a second time.
     */
    final void loadFile(final String filename)
    {
        if((filename != null) && (filename.length() > 0)) {
            // Comparing with loadingFilename rather than currentFilename lets a file that is
            // already current be reloaded, while two loads of one file cannot overlap.
            if(!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.almedor.mboso_tamu.extra.FILENAME", filename);
                this.loadingFilename = filename;
                startService(intent);
                if(filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Only writes the current file; if currentFilename is "" the save is dropped by startSaver.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * With no map registered for the file, a new map (holding the current entries when merging)
     * is registered and a load starts; the loaded content arrives later through LOADED. With a
     * registered map, its listeners are attached before it replaces the current cache, so status
     * changes on it reach itemListener.
     */
    private void switchToFile(final String filename, boolean mergeFromCurrent)
    {
        // A map found here may have been registered by the saver path, by an earlier switch or by
        // a merge, so it can already hold entries.
        AudioCacheMap map = findCache(filename);
        if(map == null) {
            AudioCacheMap currentCache = cache;
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = itemListener;
            if(mergeFromCurrent && (currentCache != null)) {
                cache.mergeFrom(currentCache);
            }
            // Registering before the load means that when LOADED arrives for this file,
            // switchToFile finds this map and takes the registered-map branch instead of creating
            // yet another map and starting another load.
            registerCache(filename, cache);
            loadFile(filename);
        }
        else {
            // Reattaching both listeners makes an adopted map report to this service even if it
            // was created by another owner or detached in onDestroy.
            map.cacheMapListener = mapListener;
            map.statusListener = itemListener;
            AudioCacheMap currentCache = cache;
            if(mergeFromCurrent) {
                // Skips merging a map into itself, which happens when LOADED arrives for a file
                // whose map is already current.
                if((currentCache != null) && (map != currentCache)) {
                    map.mergeFrom(currentCache);
                }
            }
            cache = map;
        }
        // Set in both branches, so FileDownloader intents and broadcast matching use the new name
        // straight away.
        currentFilename = filename;
    }

    /**
     * Persists a flag so that loadIfNotFound stops asking the loader for a file that did not exist
     * or was already merged. For filename "a.cache" the key is "notfound_a.cache" in the private
     * "AudioCacheService" preferences.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    // apply() writes asynchronously; a read right after may still see the change
                    // because SharedPreferences updates its in-memory copy first.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for filename with the given map. Null or empty names, a null map, and
     * a second request for a file that is still saving are all dropped without notice.
     */
    private void startSaver(final String filename, AudioCacheMap cache)
    {
        if((filename != null) && (filename.length() > 0)) {
            if(cache != null) {
                if(!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The saver intent carries only the file name, so the map is registered under
                    // that name first to make it reachable through findCache.
                    registerCache(filename, cache);
                    intent.putExtra("com.almedor.mboso_tamu.extra.FILENAME", filename);
                    this.savingFilename = filename;
                    // Recorded before the service starts, so any status change after this moment
                    // is newer than the save and stays unsaved after SAVED.
                    this.savingStartTime = System.currentTimeMillis();
                    // Started as a foreground service so that it can run while the app is in the
                    // background on newer Android versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * True when a status change or merge happened after the start of the last completed save; for
     * lastChangeTime 1500 and lastSaveTime 1200 it returns true.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so setContentText and setProgress calls by one caller carry over to
     * the next build; download() resets the text to "" for that reason. Channel "audio_cache" must
     * exist on Android O and later, which onCreate ensures.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null) {
            // Ongoing with alert-once, so progress updates refresh silently and the user cannot
            // swipe the notification away while downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; ArraySet ignores a URL that is already present, so repeated
     * DOWNLOADING broadcasts add it only once.
     */
    private void addPending(final String key)
    {
        if(pendingDownloads == null) {
            pendingDownloads= new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * This and the three accessors below fall back to false, an empty item or "" when cache is
     * null, which is the state after onDestroy.
     */
    @Override
    public boolean isCached(String key)
    {
        if(cache != null) {
            return cache.isCached(key);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean contains(String key)
    {
        if(cache != null) {
            return cache.contains(key);
        }
        else {
            return false;
        }
    }

    /**
     * Never returns null: without a map it returns CacheItem.empty().
     */
    @Override
    @NonNull
    public CacheItem getItem(String key)
    {
        if(cache != null) {
            return cache.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Never returns null from this method itself: without a map it returns "".
     */
    @Override
    @NonNull
    public String getFilePath(String key)
    {
        if(cache != null) {
            return cache.getFilePath(key);
        }
        else {
            return "";
        }
    }

    /**
     * A plain request: no overwrite, no autoplay, and no PendingIntent to fire on completion.
     */
    @Override
    public boolean downloadItem(String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Deletes the cached file for key and resets the item to READY and not saved. It returns true
     * when a delete was started or there was nothing to delete, and false when the map is null,
     * the key is empty, NetworkUtil forbids it or the key is not cached.
     */
    public boolean delete(final String key)
    {
        boolean result = false;
        // isDownloadAllowed also gates deletion, so a delete is refused whenever downloads are
        // refused.
        if ((cache != null) && (key != null) && (key.length() > 0) && NetworkUtil.isDownloadAllowed() && cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            // A cached item with no recorded path counts as already deleted, but its status and
            // saved flag are left as they are.
            if ((path == null) || (path.length() == 0)) {
                // caller is trying to delete something we don't have, assume it has successfully been deleted
                result = true;
            }
            else {
                final java.io.File file = new java.io.File(path);
                // Captured so that the callback updates the map that held the item even if cache
                // has been switched to another file before the delete finishes.
                final AudioCacheMap map = cache;
                if (file.exists()) {
                    // The delete runs as a task and reports later; the status changes and the
                    // DELETED broadcast happen in the callback, not before delete() returns.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean deleted)
                        {
                            if (deleted) {
                                map.setSaved(key, false);
                                map.setStatus(key, CacheItem.CacheStatus.READY);
                                sendDeleted(key, path);
                            }
                            else {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // result is true as soon as the task starts, so it means "started", not
                    // "deleted".
                    deleteTask.execute(path);
                    result = true;
                }
                else {
                    // file not found, assume it has successfully been deleted
                    cache.setSaved(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Asks FileDownloader to cancel key, but only while it is QUEUED or DOWNLOADING. Status and
     * counters change only when the CANCELLED broadcast comes back to FileDownloaderReceiver.
     */
    public void cancelDownload(final String key)
    {
        if(cache != null) {
            if((key != null) && (key.length() > 0)) {
                CacheItem.CacheStatus status = cache.getStatus(key);
                // A finished or failed item is not sent, so its activeDownloads slot is not
                // touched twice.
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent service = new Intent("com.almedor.mboso_tamu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    service.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", key);
                    service.putExtra("com.almedor.mboso_tamu.extra.TIMESTAMP", System.currentTimeMillis());
                    service.putExtra("com.almedor.mboso_tamu.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    // currentFilename goes with the request so that FileDownloader can tag the
                    // CANCELLED broadcast, which then counts as fileMatches in the receiver.
                    startService(service);
                }
            }
        }
    }

    /**
     * Prepares context-bound helpers, the notification channel, the current map and the four
     * broadcast receivers; later calls depend on all of these being ready.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created first because every registration below and every send method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache folder and the network check need a Context.
        AudioCacheMap.setContext(this);
        // Gives NetworkUtil the context it needs for isDownloadAllowed, which download() and
        // delete() check.
        NetworkUtil.setContext(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and the builder's "audio_cache" id must match this
        // channel there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY placeholder with a real map, so that status changes are never
        // written into the shared instance.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap(mapListener);
        }
        // Connects status changes to the STATUS_CHANGE broadcast and to lastChangeTime; without
        // this nothing would be saved.
        this.cache.statusListener = itemListener;

        // One receiver covers all five FileDownloader events; CATEGORY_DEFAULT must be on both the
        // filter and the sent intents for them to match.
        if (this.downloaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.almedor.mboso_tamu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.almedor.mboso_tamu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.almedor.mboso_tamu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.almedor.mboso_tamu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.almedor.mboso_tamu.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.almedor.mboso_tamu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.almedor.mboso_tamu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.almedor.mboso_tamu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clears the saving guard so that startSaver accepts its first request after a
                // fresh start.
                savingFilename = "";
            }
        }
        if(this.loaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Clears the loading guard so that loadFile accepts its first request.
                loadingFilename = "";
            }
        }
        // Catches the AudioCacheUpdater results for downloads that were made for another cache
        // file and forwarded there.
        if(this.updaterReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.almedor.mboso_tamu.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.almedor.mboso_tamu.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.almedor.mboso_tamu.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Hands out this service itself, so bound clients call AudioCacheApi methods directly on
        // it.
        return new com.almedor.mboso_tamu.LocalBinder<>(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond making sure the
     * service is running. START_NOT_STICKY means Android does not restart it with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.almedor.mboso_tamu.AudioCache.action.START")) {
        }
        else if(action.equals("com.almedor.mboso_tamu.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
            // With no FILENAME extra the current file is saved; if both are empty, the empty name
            // is dropped in startSaver.
            if(((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges() is true;
            // without it, the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.almedor.mboso_tamu.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if(action.equals("com.almedor.mboso_tamu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
            if(((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if(action.equals("com.almedor.mboso_tamu.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.almedor.mboso_tamu.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.almedor.mboso_tamu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.almedor.mboso_tamu.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.almedor.mboso_tamu.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.FROM_URI");
            delete(url);
        }
        // Not sticky: any work left in progress is not resumed when the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers, starts a final save when there are unsaved changes, then detaches
     * the listeners so that a map still reachable through cacheMaps no longer calls back into this
     * destroyed service.
     */
    @Override
    public void onDestroy()
    {
        // Each receiver is set to null after unregistering, so a second pass would not unregister
        // it twice.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            savingFilename = "";
        }
        if(this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFilename = "";
        }
        if(this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before cache is set to null, because saveIfChanged hands the current map to the
        // saver.
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.cacheMapListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * This and the two setters below write to the current map only, and do nothing once cache is
     * null after onDestroy.
     */
    public void setProgress(final String key, int progress)
    {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public void setSaved(final String key, boolean saved)
    {
        if(cache != null) {
            cache.setSaved(key, saved);
        }
    }

    public void setStatus(final String key, CacheItem.CacheStatus status)
    {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Makes filename the current cache file. If it is already current nothing happens. If no file
     * was current yet, the existing entries are merged into it. Otherwise the old map is
     * registered and saved under its old name first, and then the switch happens without merging.
     */
    @Override
    public void setCurrentFile(@NonNull String filename)
    {
        if(filename.length() > 0) {
            AudioCacheMap currentCache = cache;
            if (currentCache != null) {
                // Returning here avoids saving and reloading a file that is already in use.
                if (filename.equals(currentFilename)) {
                    return;
                }
                // Entries gathered before any file was chosen belong to no file, so they are
                // carried into the first file instead of being lost.
                if((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchToFile(filename, true);
                    return;
                }
                // Registered again before saving so that the saver finds this exact map by name,
                // even if cacheMaps held another map under it.
                registerCache(currentFilename, currentCache);
                saveFile(currentFilename);
            }
            // Also reached when cache is null, where no old map exists to save.
            switchToFile(filename, false);
        }
    }

    /**
     * Starts a merge load of filename, unless it is empty, flagged as not found, or already
     * current. When the loader later reports LOADED, the current entries are merged into that
     * file's registered map and the file is deleted.
     */
    public void loadIfNotFound(String filename)
    {
        boolean doLoad = true;
        if(filename.length() > 0) {
            int len = filename.length();
            boolean notfound = false;
            if (len > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notfound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            // A missing flag reads as false, so a file is tried until a FILE_NOT_FOUND or a
            // finished merge flags it.
            doLoad = (notfound == false);
        }
        else {
            doLoad = false;
        }
        // loadingFilename is not set here, so loadFile's duplicate guard does not cover merge
        // loads and the loader receiver's LOADED branch for merges does not clear it.
        if(doLoad && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.almedor.mboso_tamu.extra.FILENAME", filename);
            // MERGE_AND_DELETE travels back on the loader's broadcasts; that is how the receiver
            // tells merge loads from normal ones.
            intent.putExtra("com.almedor.mboso_tamu.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Queues a download of url into the current cache. It returns true when the URL is already
     * pending, already cached with its file present, or newly queued, and false when the map is
     * null, the URL is empty or NetworkUtil refuses.
     */
    public boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        boolean result = false;
        // A pending URL is not sent again, so a second request can neither double the download nor
        // raise activeDownloads twice.
        if(isPending(url) == false) {
            if ((cache != null) && (url != null) && (url.length() > 0)) {
                // The shortcut applies only without overwrite; a cached entry whose file has
                // vanished falls through and is downloaded again.
                if (!overwrite && cache.isCached(url)) {
                    String path = cache.getFilePath(url);
                    // path may be "" for an entry with no file; File("").exists() is false, so
                    // that case is downloaded again.
                    if(new java.io.File(path).exists()) {
                        cache.setStatus(url, CacheItem.CacheStatus.READY);
                        android.content.Intent intent = new android.content.Intent();
                        intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", url);
                        intent.putExtra("com.almedor.mboso_tamu.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (NetworkUtil.isDownloadAllowed()) {
                    // The shared builder may still show the previous file name, so the text is
                    // cleared before the notification is shown for a new download.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // activeDownloads counts the downloads queued here. It is lowered only by
                    // DOWNLOADED, CANCELLED or ERROR broadcasts for pending or matching URLs.
                    ++activeDownloads;
                    // Called for every queued download; repeating it with the same id keeps a
                    // single notification while the service stays in the foreground.
                    startForeground(AUDIO_DOWNLOAD_NOTIFICATION, notification);
                    // Setting QUEUED goes through itemListener, which stamps lastChangeTime and
                    // broadcasts STATUS_CHANGE.
                    cache.setStatus(url, CacheItem.CacheStatus.QUEUED);

                    java.io.File dir = new java.io.File(cache.getDirectory());
                    dir.mkdirs();
                    // The path is stored before the intent is built, because TO_PATH is read back
                    // from the map on the next lines.
                    String path = cache.createPath(url);
                    cache.setPath(url, path);       // set the expected output path
                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", url);
                    service.putExtra("com.almedor.mboso_tamu.extra.TO_PATH", cache.getFilePath(url));
                    service.putExtra("com.almedor.mboso_tamu.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", autoplay);
                    service.putExtra("com.almedor.mboso_tamu.extra.AUDIO_CACHE_FILENAME", currentFilename);    // tell FileDownloader which cache we're using, so we only respond to the right one
                    service.putExtra("com.almedor.mboso_tamu.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        service.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader receives OVERWRITE false whatever the overwrite argument was;
                    // that argument only decides whether the cached-file shortcut above is taken.
                    service.putExtra("com.almedor.mboso_tamu.extra.OVERWRITE", false);
                    // The downloader is told to refuse HTML responses, such as an error page
                    // served in place of the audio file.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    service.putStringArrayListExtra("com.almedor.mboso_tamu.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(service);
                    // Added after startService; the DOWNLOADING broadcast adds the same URL again,
                    // which ArraySet ignores.
                    addPending(url);
                    result = true;
                }
            }
        }
        else {
            // An already pending URL counts as success, because its outcome will still arrive
            // through the receivers.
            result = true;
        }
        return result;
    }

    /**
     * False when the set is null, which is how an empty set is kept.
     */
    final boolean isPending(final String key)
    {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * A generic ERROR with an empty FILE extra and no ERROR_MESSAGE, used when no message is
     * available.
     */
    final void sendError()
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mboso_tamu.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(final String filename)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mboso_tamu.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a cache file's contents are now in the current map, either loaded or
     * merged.
     */
    final void sendLoaded(final String filename)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mboso_tamu.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(final String filename, final String error)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mboso_tamu.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.almedor.mboso_tamu.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(final String key, final String path)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", key);
        intent.putExtra("com.almedor.mboso_tamu.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(final String key, final String path)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", key);
        intent.putExtra("com.almedor.mboso_tamu.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader broadcasts. An event applies when it was tagged with currentFilename
     * (fileMatches) or when the current map already knows the URL. DOWNLOADED events for other
     * cache files are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // FileDownloader tags each event with the cache file name sent in the request, so an
            // event from a download for an older file does not count as fileMatches after a
            // switch.
            String downloadFilename = intent.getStringExtra("com.almedor.mboso_tamu.extra.AUDIO_CACHE_FILENAME");
            // cache is read without a null check in the branches below, so this receiver relies on
            // being unregistered in onDestroy before cache becomes null.
            boolean fileMatches = ((downloadFilename != null) && downloadFilename.equals(currentFilename));
            // This test is a separate if, but the action cannot match both it and the DOWNLOADED
            // test, so at most one branch runs for each event.
            if("com.almedor.mboso_tamu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.FROM_URI");
                if((url != null) && (url.length() > 0)) {
                    if(fileMatches || cache.contains(url)) {
                        String path = intent.getStringExtra("com.almedor.mboso_tamu.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Also marks downloads started by other callers, so that their DOWNLOADED,
                        // CANCELLED or ERROR event is treated as pending when it comes back.
                        addPending(url);
                        android.content.Intent br = new android.content.Intent();
                        br.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.DOWNLOADING");
                        br.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        br.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", url);
                        br.putExtra("com.almedor.mboso_tamu.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(br);
                    }
                }
            }
            // Marks the item saved and DOWNLOADED, fires the autoplay intent if one was asked for,
            // clears the pending entry, broadcasts DOWNLOADED, and lowers activeDownloads when the
            // download was pending or tagged for this file.
            if("com.almedor.mboso_tamu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.FROM_URI");
                if((url != null) && (url.length() > 0)) {
                    if(fileMatches || cache.contains(url)) {
                        String path = intent.getStringExtra("com.almedor.mboso_tamu.extra.TO_PATH");
                        cache.setSaved(url, true);
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so the download still counts as
                        // done even if playback cannot start.
                        if(intent.getBooleanExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.almedor.mboso_tamu.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before the URL is removed, because isPending would be false
                        // afterwards.
                        boolean wasPendingDownload = (fileMatches || isPending(url));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(url, path);
                        // With two queued downloads the count goes 2 to 1, and the notification
                        // stays; the second brings it to 0, which starts a save of the new
                        // statuses and removes the notification.
                        if(wasPendingDownload) {
                            --activeDownloads;
                            // Clamping at 0 keeps an extra terminal event, for example one for a
                            // download queued by another caller, from driving the count negative.
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!fileMatches) {  // is this download made for a different cache?
                        String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("com.almedor.mboso_tamu.extra.TO_PATH");
                        if (
                            (filename != null) && (filename.length() > 0) &&
                            (url != null) && (url.length() > 0) &&
                            (path != null) && (path.length() > 0)
                        ) {
                            // The updater receives every downloader extra plus the file name, key
                            // and path, so it can mark the item in that other cache file; its
                            // outcome returns as an AudioCacheUpdater broadcast.
                            Intent updaterIntent = new Intent("com.almedor.mboso_tamu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the extras carries AUTOPLAY and AUTOPLAY_INTENT along,
                                // which the updater receiver reads back when it reports SAVED.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.almedor.mboso_tamu.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.almedor.mboso_tamu.extra.KEY", url);
                            updaterIntent.putExtra("com.almedor.mboso_tamu.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.almedor.mboso_tamu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows the file name and byte progress in the shared notification; the item
                // status is not changed, so progress does not mark the cache as changed.
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.FROM_URI");
                if((url != null) && (url.length() > 0)) {
                    if(fileMatches || cache.contains(url)) {
                        long progressBytes = intent.getLongExtra("com.almedor.mboso_tamu.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.almedor.mboso_tamu.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.almedor.mboso_tamu.extra.TO_PATH");
                        String displayName = "";
                        if(path != null) {
                            displayName = path;
                            // The display name is the text after the last '/' or, failing that,
                            // the last '\\'; "/data/audio/song.mp3" shows as "song.mp3", and a
                            // path with neither is shown whole.
                            int dir = path.lastIndexOf('/');
                            if (dir < 0) {
                                dir = path.lastIndexOf('\\');
                            }
                            if (dir >= 0) {
                                ++dir;
                                displayName = path.substring(dir);
                            }
                        }
                        // Byte counts are cast to int for setProgress; a TOTAL_BYTES of 0, the
                        // default when the extra is missing, is passed through as it is.
                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();

                        // Uses the foreground id, so this replaces the notification shown by
                        // startForeground rather than adding a second one.
                        notificationManager.notify(AUDIO_DOWNLOAD_NOTIFICATION, notification);
                    }
                }
            }
            else if("com.almedor.mboso_tamu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets CANCELLED, then releases the pending slot and the count exactly as
                // DOWNLOADED does; no AudioCache broadcast is sent for a cancel.
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.FROM_URI");
                if((url != null) && (url.length() > 0)) {
                    if(fileMatches || cache.contains(url)) {
                        cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        // A cancel for a URL that is neither tagged for this file nor pending
                        // changes the status but leaves the count alone.
                        if(fileMatches || isPending(url)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.almedor.mboso_tamu.FileDownloader.broadcast.ERROR".equals(action)) {
                // Sets ERROR and forwards the downloader's message as an AudioCache ERROR with the
                // URL as FILE; it then releases the pending slot and the count as the other
                // terminal events do.
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.FROM_URI");
                if((url != null) && (url.length() > 0)) {
                    if(fileMatches || cache.contains(url)) {
                        cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.almedor.mboso_tamu.extra.ERROR_MESSAGE");
                        // With no message, sendError reports an ERROR whose FILE is "", so
                        // listeners cannot tell which URL failed.
                        if((error != null) && (error.length() > 0)) {
                            android.content.Intent br = new android.content.Intent();
                            br.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.ERROR");
                            br.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            br.putExtra("com.almedor.mboso_tamu.extra.ERROR_MESSAGE", error);
                            br.putExtra("com.almedor.mboso_tamu.extra.FILE", url);
                            broadcastManager.sendBroadcast(br);
                        }
                        else {
                            sendError();
                        }
                        if(fileMatches || isPending(url)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the save named by savingFilename is accepted, and each
     * outcome clears that guard and then starts any load waiting in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Success moves lastSaveTime forward and re-broadcasts SAVED for the file.
            if ("com.almedor.mboso_tamu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
                // A result for another file name is ignored, including one from a save that was
                // started before a service restart.
                if((filename != null) && filename.equals(savingFilename)) {
                    // The save holds the changes made before it started; later ones stay unsaved.
                    lastSaveTime = savingStartTime;
                    android.content.Intent br = new android.content.Intent();
                    br.setAction("com.almedor.mboso_tamu.AudioCache.broadcast.SAVED");
                    br.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    br.putExtra("com.almedor.mboso_tamu.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(br);
                    // Cleared so that the next startSaver request for the same file is accepted.
                    savingFilename = "";
                    // loadFile clears nextFilename itself when it starts that file; the explicit
                    // reset also covers the case where loadFile drops the request because that
                    // file is already loading.
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.almedor.mboso_tamu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime as it was, so the changes still count as
                // unsaved.
                String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
                if((filename != null) && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.almedor.mboso_tamu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is reported only as a generic ERROR, without the file name.
                String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
                if((filename != null) && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Normal loads are accepted for the current file and end by
     * adopting its registered map. Merge loads, sent by loadIfNotFound, fold the current entries
     * into the loaded map, make it current under the current name, and delete the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A LOADED event with a null or empty name is ignored, whichever kind of load it came
            // from.
            if ("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
                if((filename != null) && (filename.length() > 0)) {
                    // Set only on loads started by loadIfNotFound; it decides which of the two
                    // LOADED paths runs.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.almedor.mboso_tamu.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean delete = false;
                        if ((filename.length() > 0) && (filename.equals(currentFilename) == false)) {
                            // Without a registered map for the loaded file there is nothing to
                            // merge into, so delete stays false and no LOADED is broadcast.
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                delete = true;
                                AudioCacheMap currentCache = cache;
                                map.cacheMapListener = mapListener;
                                map.statusListener = itemListener;
                                // The loaded file's map takes in the current entries, and then
                                // becomes the current map itself.
                                if ((map != currentCache) && (currentCache != null)) {
                                    map.mergeFrom(currentCache);
                                }
                                cache = map;
                                // The merged map now belongs to currentFilename; if that is "",
                                // registerCache ignores the name.
                                registerCache(currentFilename, cache);
                                // delete file after merging
                                java.io.File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String path = cacheFile.getAbsolutePath();
                                if(cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean deleted)
                                        {
                                            // the result is not reported
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagged so that loadIfNotFound never merges and deletes the same
                                // file again.
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the entry keeps a later findCache for the deleted file
                                // from returning the map that now belongs to currentFilename.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (delete) {
                            // Stamping a change makes the merged content count as unsaved, so the
                            // next saveIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }
                    else {
                        // A normal load is accepted only for the current file; a load that
                        // finishes after the user switched away is ignored, and its
                        // loadingFilename stays set.
                        if(filename.equals(currentFilename)) {
                            // Merging from the current map keeps entries added to this file while
                            // the load ran.
                            switchToFile(filename, true);
                            if(filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            // Cleared last, after the switch and the LOADED broadcast, so that a
                            // new load of this file is accepted from then on.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported as cancelled; a cancel for another name is
                // ignored.
                String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Merge loads only flag the missing file; normal loads report a generic error, but
                // only for the file currently loading.
                String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.almedor.mboso_tamu.extra.MERGE_AND_DELETE", false);
                // Flagging makes loadIfNotFound skip this file from now on.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A load that was superseded by a later request for another file is ignored
                    // here.
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.almedor.mboso_tamu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors on merge loads are dropped without flagging the file, so loadIfNotFound
                // will try it again.
                String filename = intent.getStringExtra("com.almedor.mboso_tamu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.almedor.mboso_tamu.extra.MERGE_AND_DELETE", false);
                // A normal load that fails clears loadingFilename, so the same file can be
                // requested again.
                if(mergeAndDelete == false) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            sendError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were made for another cache file.
     * Success broadcasts DOWNLOADED whether or not the URL was pending; every outcome releases the
     * pending slot and the count when the URL is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The updater reports KEY and PATH rather than FROM_URI and TO_PATH, so those extras
            // are read here.
            if ("com.almedor.mboso_tamu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.KEY");
                if((url != null) && (url.length() > 0)) {
                    String path = intent.getStringExtra("com.almedor.mboso_tamu.extra.PATH");
                    // The autoplay extras were copied into the updater request by
                    // FileDownloaderReceiver, so playback is started only once the other cache has
                    // been updated.
                    if(intent.getBooleanExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.almedor.mboso_tamu.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Only a URL pending in this service lowers activeDownloads, which keeps this
                    // event from decrementing for a download counted elsewhere.
                    if(isPending(url)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(url, path);
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Even when the URL is not pending here, listeners still learn that the
                        // file is now on disk.
                        sendDownloaded(url, path);
                    }
                }
            }
            else if ("com.almedor.mboso_tamu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only adjusts the bookkeeping; no broadcast is sent.
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.KEY");
                if((url != null) && (url.length() > 0)) {
                    if(isPending(url)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.almedor.mboso_tamu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is also silent toward listeners and only adjusts the
                // bookkeeping.
                String url = intent.getStringExtra("com.almedor.mboso_tamu.extra.KEY");
                if((url != null) && (url.length() > 0)) {
                    if(isPending(url)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
