/*
 * Static checks of the external storage state and, for canDownload, of the active network. Each
 * check is stricter than the one before: readable storage, then writable storage, then writable
 * storage plus a connection.
 */
package com.almedor.mboso_tamu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the download cache can be used now. Storage comes from Environment; the network check
 * needs the application context, which AudioCacheService.onCreate sets before the screens ask.
 */
final class NetworkUtil
{
    private static Context context;

    private NetworkUtil()
    {
    }

    static void setContext(Context c)
    {
        // Keeps the application context rather than the caller's, so the static field holds no
        // activity.
        context = c.getApplicationContext();
    }

    /** Downloaded files can be read: external storage is mounted. */
    static boolean isCacheAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Files can be downloaded or deleted: external storage is mounted writable. */
    static boolean isDownloadAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued items may be fetched now: downloads are allowed and there is a connection. */
    static boolean canDownload()
    {
        // getActiveNetworkInfo is null when there is no active network; setContext must have run
        // first, since context is read here.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return isDownloadAllowed() && (network != null) && network.isConnected();
    }
}
