/*
 * Each request runs through handle() on the worker thread: it checks for a cancel, skips the fetch
 * if the target exists, then streams the body through fetch() and renames the .part file. Every
 * stage is reported as a local broadcast whose action ends in the event name. Cancelling works by
 * time: onStartCommand records a cancel per URL on the calling thread. handle() and the copy loop
 * compare that time with the request's own TIMESTAMP.
 */
package com.almedor.mboso_tamu;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR; every report carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). The data goes to TO_PATH + ".part"
 * first, so a file at TO_PATH is always complete. CANCEL drops the downloads of FROM_URI requested
 * before its TIMESTAMP, the running one included.
 */
public class FileDownloader extends CacheWorkerService
{
    private static final String EXTRA = "com.almedor.mboso_tamu.extra.";
    private static final String ACTION_CANCEL = "com.almedor.mboso_tamu.FileDownloader.action.CANCEL";
    /** URL -> TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recorded at once: the worker may be busy with the very download to cancel.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A request stamped 1000 and a CANCEL stamped 1500 for the same URL make the request
            // count as cancelled; a CANCEL without TIMESTAMP takes the current time, so it cancels
            // every earlier request of that URL.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL still goes through the queue so that its startId is stopped in turn; handle()
        // returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void handle(Intent request)
    {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Checked before the existence test, so a cancelled request reports CANCELLED even when
        // the file is already there.
        if (isCancelled(request)) {
            send(reply("CANCELLED", request));
            return;
        }
        // An existing target is reported as DOWNLOADED without any fetch unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply("DOWNLOADED", request));
            return;
        }
        send(reply("DOWNLOADING", request));
        // Same directory and name plus .part, e.g. song.mp3 becomes song.mp3.part, so the rename
        // stays within one directory.
        File part = new File(target.getPath() + ".part");
        String result = "DOWNLOADED";
        String error = null;
        try {
            if (!fetch(request, part)) {
                result = "CANCELLED";
            }
            else if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        }
        catch (IOException e) {
            result = "ERROR";
            error = e.getMessage();
        }
        // Every outcome but success removes the .part file; on success it has already been
        // renamed.
        if (!"DOWNLOADED".equals(result)) {
            part.delete();
        }
        // ERROR_MESSAGE is null except after an IOException, whose message it carries.
        send(reply(result, request).putExtra(EXTRA + "ERROR_MESSAGE", error));
    }

    /** Writes the response body to part; false when cancelled meanwhile. */
    private boolean fetch(Intent request, File part) throws IOException
    {
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Milliseconds: 15 s to connect, 30 s of silence between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx status passes; a 404, for example, gives 404 / 100 == 4 and becomes an ERROR
            // report.
            if ((code / 100) != 2) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the refused list must hold lower-case types without parameters.
            if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // getContentLength gives -1 when the size is unknown; the clamp turns that into
            // TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0, reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read returns, so a cancel takes effect at the next chunk;
                    // returning here closes both streams and leaves the .part file for handle() to
                    // delete.
                    if (isCancelled(request)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // At most one PROGRESS every 500 ms. Because reported starts at 0 and
                    // elapsedRealtime counts from boot, the first chunk is normally reported at
                    // once.
                    if ((now - reported) >= 500) {
                        reported = now;
                        send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        }
        finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP reads as 0, so any recorded CANCEL of its URL cancels it.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    private static Intent reply(String event, Intent request)
    {
        // A new intent for each report; PROGRESS adds its byte counts on top of the copied extras.
        return new Intent("com.almedor.mboso_tamu.FileDownloader.broadcast." + event).putExtras(request);
    }
}
