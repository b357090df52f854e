/*
 * Queues each start request onto one background thread, so subclasses' handle() calls never
 * overlap and run in arrival order. After each request the service tries to stop with that
 * request's startId. This succeeds only once no newer start has arrived, so the service lives
 * exactly as long as work is queued. Results go back to listeners as in-process broadcasts through
 * send().
 */
package com.almedor.mboso_tamu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the cache's helper services: each start request is handled in turn on one worker
 * thread, and the service stops after the last. One given a notification id is started with
 * startForegroundService and stays in the foreground while it works, on the "audio_cache" channel
 * that AudioCacheService (their only starter) creates.
 */
abstract class CacheWorkerService extends Service
{
    /**
     * Only one thread, so each request waits for the one before it to finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final int notificationId;

    /** notificationId 0: not a foreground service. */
    CacheWorkerService(int notificationId)
    {
        this.notificationId = notificationId;
    }

    /** Runs on the worker thread. */
    abstract void handle(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Called on every start, not only the first, because each startForegroundService call
        // expects startForeground soon after; repeating it with the same id reuses one
        // notification.
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build());
        }
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    handle(intent);
                }
                finally {
                    // stopSelfResult returns true only when startId is the latest start, so a
                    // request that finishes while later ones wait leaves the service and its
                    // notification up.
                    if (stopSelfResult(startId) && (notificationId != 0)) {
                        stopForeground(true);
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    /** Sends a result to AudioCacheService, in process. */
    void send(Intent broadcast)
    {
        // LocalBroadcastManager matches only filters that list every category of the intent, so
        // each receiver's filter must include CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onDestroy()
    {
        // shutdownNow interrupts a running handle() and drops any requests still queued.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Started, never bound.
        return null;
    }
}
