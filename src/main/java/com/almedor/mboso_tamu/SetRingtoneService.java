/*
 * onStartCommand hands each intent, with its start id, to a handler on a private HandlerThread.
 * The handler calls setRingtone and then stopSelf with that id. setRingtone reads the type and
 * track extras. store opens the source through open, then writes the copy either through the media
 * store (Android 10 and later) or into the public folder. It returns the media store URI that
 * becomes the default sound. The worker thread lives from onCreate to onDestroy, and the handler
 * is its only user.
 */
package com.almedor.mboso_tamu;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, downloaded cache copy or remote URL) into the public ringtones,
 * notifications or alarms folder, adds it to the media store and makes it the default sound of
 * that type. Requests run one at a time on a worker thread; the result is the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {

    /**
     * Prefix of the extra keys and of the two result actions; senders and receivers must use the
     * same full names.
     */
    private static final String PREFIX = "com.almedor.mboso_tamu.SetRingtoneService.";

    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("SetRingtoneService");
        thread.start();
        // Bound to the worker's looper, so handleMessage runs off the main thread and messages are
        // handled in the order they were sent.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                setRingtone((Intent) msg.obj);
                // stopSelf with this request's start id stops the service only if no later start
                // has arrived, so requests still queued go on running.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent travels in obj and the start id in arg1; the message code 0 is not read by
        // handleMessage.
        handler.sendMessage(handler.obtainMessage(0, startId, 0, intent));
        // START_NOT_STICKY: the system does not recreate the service to finish requests lost with
        // a killed process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quit drops messages still queued, so requests not handled before destruction never run.
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setRingtone(Intent intent) {
        // ERROR is the default; only a non-null URI from store switches the result to
        // RINGTONE_SET.
        String action = PREFIX + "ERROR";
        // With no type extra the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri = store(intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // IO and runtime failures, such as a missing item extra throwing NullPointerException
            // in store, end in the ERROR broadcast and do not stop the worker thread.
            e.printStackTrace();
        }
        // Sent on every path, so each request gets exactly one answer; a receiver's filter must
        // list the default category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track, named as its file, into the public folder for the type and adds it to the
     * media store; returns its media store URI (null if the insert failed).
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; any other type value falls back to
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_RINGTONES;
        String name = new File(Uri.parse(item.url).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Lower-cased text after the last dot, e.g. Song.MP3 gives mp3; with no dot lastIndexOf is
        // -1, so the whole name is looked up.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Exactly one of the three flags is true for the three known types; any other type sets
        // none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        // Opened first: a source that fails touches no file and no media store row.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file, and DATA may not be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row has to exist before its output stream can be opened, so the insert comes
                // before the copy.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    // copy closes the stream the resolver opened, on success and on failure.
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // A failed copy leaves no empty entry in the sound lists.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; if the folder is missing, FileOutputStream throws
                // before any copy and nothing is inserted.
                dir.mkdirs();
                // A file of the same name already in the folder is overwritten.
                File file = new File(dir, name);
                // copy closes out before its exception propagates, so the delete below runs on a
                // closed file.
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out);
                } catch (IOException e) {
                    // Nor a partial file in the public folder.
                    file.delete();
                    throw e;
                }
                // Before Android 10 the row points at the file by its DATA path, so it is inserted
                // only after the copy has completed.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath chooses the internal or external audio table from the
                // file's path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        }
        // in has been closed by the try-with-resources by now; uri is null when the insert failed.
        return uri;
    }

    /** The track's data: its asset, its downloaded cache copy or its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Looked up for every track but used only for non-asset ones, where a downloaded copy is
        // preferred over the network.
        String download = AudioCacheMap.findDownload(item.url);
        if (item.isAsset()) {
            // A non-empty folder extra is prepended, e.g. folder tones and url a.ogg open
            // tones/a.ogg.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (download != null) {
            return new FileInputStream(download);
        }
        // Otherwise the URL is streamed directly; a malformed URL throws MalformedURLException,
        // which is an IOException.
        return new URL(item.url).openStream();
    }

    /** Copies in to out and closes out (the caller closes in). */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // Stops at end of stream (-1); for a non-empty buffer read blocks until at least one
            // byte, so it does not return 0 before the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
