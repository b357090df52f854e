/*
 * Drives the download cache end to end under Robolectric against local HTTP servers. The Screens
 * group opens each of two activities, works the row context menus, and waits on cache and player
 * state. The Intents group starts AudioCacheService with action intents or calls its methods
 * directly. Both share Base, which installs the host, clears the static cache registry, and
 * records the short names of cache broadcasts into events. Every await prints those events when
 * its condition times out. Host supplies the port 8000 server the fixed URLs point at, plus the
 * waiting, settling and menu lookup.
 */
package com.almedor.mboso_tamu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The download cache, through both screens' row context menus (groups 11-19) and AudioCacheService's intents. */
@RunWith(Enclosed.class)
public class CacheTest {
    /**
     * EXTRA prefixes the service's intent extras, e.g. EXTRA + "FROM_URI"; SONG is the track on
     * row 2 of both screens.
     */
    static final String SONG = "http://localhost:8000/song.ogg", EXTRA = "com.almedor.mboso_tamu.extra.";
    static final CacheItem.CacheStatus DOWNLOADED = CacheItem.CacheStatus.DOWNLOADED;

    /** Host setup shared by both groups: storage, media, the stream server, a record of AudioCache broadcasts. */
    abstract static class Base {
        final List<String> events = new ArrayList<>();
        final BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, e.g. ...broadcast.DOWNLOADED becomes
                // DOWNLOADED, so tests compare short names.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        Application app;
        AudioCacheService cache;

        @Before
        public void setUp() throws Exception {
            Host.streamServer();
            Host.install();
            app = RuntimeEnvironment.getApplication();
            // The instance the tests call directly and whose state they poll.
            cache = Host.service(AudioCacheService.class);
            // The map registry is static: maps of earlier tests would outlive their files.
            for (String name : new String[] {"audio_cache.dat", "Audio481761_cache.dat", "Audio481763_cache.dat"}) {
                AudioCacheService.registerCache(name, null);
            }
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Every data source reports a 60 s duration and no preparation delay, so playback can
            // start on any URL.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            listen();
        }

        /** Records the cache service's broadcasts (again after a restart, whose host starts a new broadcast manager). */
        void listen() {
            IntentFilter filter = new IntentFilter();
            for (String a : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
                filter.addAction("com.almedor.mboso_tamu.AudioCache.broadcast." + a);
            }
            // A broadcast carrying the default category matches only a filter that lists it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        }

        File file(String url) {
            // The path the cache assigns to the URL, whether or not a file is there yet.
            return new File(cache.getFilePath(url));
        }

        void await(String what, java.util.function.BooleanSupplier condition) {
            // On timeout the message names the step and lists the recorded events, e.g. "download
            // [SAVED]".
            assertTrue(what + " " + events, Host.await(condition));
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens extends Base {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // Every test runs for each screen, paired with the name of that screen's older cache
            // file for oldCacheFileMergedOnce.
            return Arrays.asList(new Object[] {Audio481761.class, "Audio481761_cache.dat"},
                    new Object[] {Audio481763.class, "Audio481763_cache.dat"});
        }

        private final Class<? extends Activity> type;
        private final String oldCacheFile;
        private Activity screen;

        public Screens(Class<? extends Activity> type, String oldCacheFile) {
            this.type = type;
            this.oldCacheFile = oldCacheFile;
        }

        private void open() {
            screen = Host.show(Robolectric.buildActivity(type).setup(), 2).get();
            // The screen is treated as ready only once the shared audio_cache.dat map has been
            // registered.
            await("screen", () -> AudioCacheService.findCache("audio_cache.dat") != null);
            Host.settle();
        }

        @After
        public void close() {
            // Each test ends with its screens closed, so the next one starts from a new activity.
            Host.closeScreens();
        }

        /** Long-presses row position and picks the entry of group from its context menu. */
        private void choose(int position, int group) {
            MenuItem item = Host.contextItem(screen, position, group);
            // The item id carries the row position, so picking from the wrong row fails here
            // before any action runs.
            assertEquals(position, item.getItemId());
            screen.onContextItemSelected(item);
        }

        @Test
        public void downloadThenDeleteFromRow() throws Exception {
            open();
            // Group 12 on row 2 downloads SONG.
            choose(2, 12);
            await("download", () -> events.contains("DOWNLOADED") && cache.getItem(SONG).status == DOWNLOADED);
            File song = file(SONG);
            // Downloads land in audio_cache under the app's external files folder.
            assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), song.getParentFile());
            // The copy must be byte-identical to the stub file the server sends.
            assertArrayEquals(Files.readAllBytes(new File("stubs/media/song.ogg").toPath()), Files.readAllBytes(song.toPath()));
            // The last download ending saves the cache file.
            await("save", () -> events.contains("SAVED"));
            assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat")).getItem(SONG).saved);

            // Group 19 removes the download on that row.
            choose(2, 19);
            await("delete", () -> events.contains("DELETED"));
            assertFalse(song.exists());
            assertFalse(cache.getItem(SONG).saved);
            // Deleting keeps the entry: it returns to READY with saved cleared.
            assertEquals(CacheItem.CacheStatus.READY, cache.getItem(SONG).status);
        }

        @Test
        public void downloadAndPlayFromRow() {
            open();
            AudioService player = Host.service(AudioService.class);
            // Group 11 downloads and then plays; the checks below demand the local copy rather
            // than the stream.
            choose(2, 11);
            await("play", () -> player.isPlaying() && SONG.equals(player.getCurrentItem().url));
            assertTrue(cache.isCached(SONG));
            assertFalse("plays the downloaded copy", player.isStreaming());
        }

        /** Group 13 cancels a queued download; a running one is cut off mid-stream. Neither leaves a file. */
        @Test
        public void cancelDownloads() throws Exception {
            CountDownLatch release = new CountDownLatch(1);
            // Port 0 lets the system pick a free port, so this server never clashes with the one
            // on 8000.
            HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Sends 1 KiB, then holds the response open until release counts down or 10 s pass,
            // keeping the download in DOWNLOADING.
            slow.createContext("/slow.ogg", ex -> {
                ex.getResponseHeaders().set("Content-Type", "audio/ogg");
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(new byte[1024]);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[1024]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            slow.start();
            try {
                open();
                String running = "http://localhost:" + slow.getAddress().getPort() + "/slow.ogg";
                // Started directly so it holds the download slot and SONG has to queue behind it.
                cache.downloadItem(running);
                await("running", () -> cache.getItem(running).status == CacheItem.CacheStatus.DOWNLOADING);
                choose(2, 12);
                assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(SONG).status);
                // Group 13 on the same row cancels the queued SONG.
                choose(2, 13);
                cache.cancelDownload(running);
                Host.await(() -> true);
                // The remaining bytes are sent only after both cancels have been issued.
                release.countDown();
                await("cancel", () -> cache.getItem(SONG).status == CacheItem.CacheStatus.CANCELLED
                        && cache.getItem(running).status == CacheItem.CacheStatus.CANCELLED);
                for (String url : new String[] {SONG, running}) {
                    assertFalse(file(url).exists());
                    // The partial .part copy is checked as well as the final file.
                    assertFalse(new File(file(url) + ".part").exists());
                }
            } finally {
                // Counted down again in finally so the handler thread never waits out its 10 s
                // after a failed assertion.
                release.countDown();
                slow.stop(0);
            }
        }

        /** 14 plays, 16 pauses, 18 resets the stored position, 17 stops; 16/17 on another row do nothing. */
        @Test
        public void playbackFromRow() {
            open();
            AudioService player = Host.service(AudioService.class);
            choose(0, 14);
            await("play", () -> player.isPlaying());
            choose(0, 16);
            await("pause", () -> player.isPaused());
            // The two rows' URLs get different progress so each reset can be told apart.
            String first = Host.item(screen, 0).url, second = Host.item(screen, 1).url;
            cache.setProgress(first, 1234);
            cache.setProgress(second, 999);
            // Group 18 resets the row's stored progress whether or not that row is the one
            // playing.
            choose(0, 18);
            choose(1, 18);
            assertEquals(0, cache.getItem(first).progress);
            assertEquals(0, cache.getItem(second).progress);
            // Stopping from row 1, which is not the paused track, must leave the player paused.
            choose(1, 17);
            Host.settle();
            assertTrue(player.isPaused());
            choose(0, 17);
            await("stop", () -> player.isStopped());
        }

        /** A cold start: once the cache file has loaded, a cut-off download resumes and a vanished one loses its saved flag. */
        @Test
        public void coldStartSyncsWithCacheFile() throws Exception {
            String stream = "http://localhost:8000/stream";
            // Stands in for a previous run's saved map: SONG queued but never downloaded, stream
            // marked saved with a path but no file.
            AudioCacheMap old = new AudioCacheMap(null);
            old.setStatus(SONG, CacheItem.CacheStatus.QUEUED);
            old.setPath(stream, old.createPath(stream));
            old.setSaved(stream, true);
            old.save(app.getFileStreamPath("audio_cache.dat"));
            open();
            // Loading must carry SONG through to DOWNLOADED and clear stream's saved flag because
            // its file is missing.
            await("sync", () -> cache.getItem(SONG).status == DOWNLOADED && !cache.getItem(stream).saved);
            assertTrue(file(SONG).exists());
        }

        /** A warm start (the map already registered, so no LOADED): the pass runs once the screen has its playlist. */
        @Test
        public void warmStartSyncsWithRegisteredMap() {
            AudioCacheMap map = new AudioCacheMap(null);
            map.setStatus(SONG, CacheItem.CacheStatus.QUEUED);
            // Registered beforehand, so the screen finds the map without loading it and no LOADED
            // is sent.
            AudioCacheService.registerCache("audio_cache.dat", map);
            open();
            await("sync", () -> cache.getItem(SONG).status == DOWNLOADED);
        }

        /** loadIfNotFound folds the screen's old cache file into the current cache once, then deletes it. */
        @Test
        public void oldCacheFileMergedOnce() throws Exception {
            AudioCacheMap old = new AudioCacheMap(null);
            old.setProgress(SONG, 4321);
            // Written under the screen's own older file name, which open should merge into
            // audio_cache.dat.
            old.save(app.getFileStreamPath(oldCacheFile));
            open();
            // Merged progress and a removed file together show that the merge ran.
            await("merge", () -> cache.getItem(SONG).progress == 4321 && !app.getFileStreamPath(oldCacheFile).exists());
            // Written again; a second loadIfNotFound must leave it in place.
            old.save(app.getFileStreamPath(oldCacheFile));
            cache.loadIfNotFound(oldCacheFile);
            Host.settle();
            assertTrue(app.getFileStreamPath(oldCacheFile).exists());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Intents extends Base {
        private void start(String action, String extra, String value) {
            // Explicit intent to AudioCacheService with the AudioCache action prefix and one
            // string extra.
            app.startService(new Intent("com.almedor.mboso_tamu.AudioCache.action." + action, null, app, AudioCacheService.class)
                    .putExtra(EXTRA + extra, value));
        }

        /** DOWNLOAD (with autoplay), SAVE_CACHE, a restart with LOAD_CACHE, DELETE. */
        @Test
        public void intents() {
            // Every entry in this test belongs to audio_cache.dat, before and after the restart.
            cache.setCurrentFile("audio_cache.dat");
            Intent download = new Intent("com.almedor.mboso_tamu.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
            app.startService(download);
            // A finished download saves the cache file by itself, before any SAVE_CACHE.
            await("download", () -> events.contains("DOWNLOADED") && events.contains("SAVED"));
            File song = file(SONG);
            assertTrue(song.exists());
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
            start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
            // The explicit SAVE_CACHE must produce a second SAVED.
            await("save", () -> events.stream().filter("SAVED"::equals).count() == 2);

            // Restart: a new service with an empty registry finds the download through the saved file.
            Host.install();
            listen();
            cache = Host.service(AudioCacheService.class);
            // Clears the registry, so only the file on disk can supply SONG's entry.
            AudioCacheService.registerCache("audio_cache.dat", null);
            start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
            await("load", () -> AudioCacheService.findCache("audio_cache.dat") != null);
            cache.setCurrentFile("audio_cache.dat");
            assertTrue(cache.isCached(SONG));
            // The reloaded entry points at the same file as before the restart.
            assertEquals(song.getPath(), cache.getFilePath(SONG));

            start("DELETE", "FROM_URI", SONG);
            await("delete", () -> events.contains("DELETED"));
            assertFalse(song.exists());
        }

        @Test
        public void refusedMimeType() {
            cache.setCurrentFile("audio_cache.dat");
            String page = "http://localhost:8000/7.html";
            // downloadItem accepts the URL; the refusal shows later as ERROR status, with neither
            // a final nor a partial file left.
            assertTrue(cache.downloadItem(page));
            await("error", () -> cache.getItem(page).status == CacheItem.CacheStatus.ERROR);
            assertFalse(file(page).exists());
            assertFalse(new File(file(page) + ".part").exists());
        }

        /** Only a queued download raises the count and shows the notification: not a kept one, nor a refused one. */
        @Test
        public void downloadsNotQueuedLeaveNoNotification() throws Exception {
            cache.setCurrentFile("audio_cache.dat");
            // cache.cache is the service's map; a path, the saved flag and a one-byte file make
            // SONG a kept download.
            cache.cache.setPath(SONG, cache.cache.createPath(SONG));
            cache.setSaved(SONG, true);
            assertTrue(file(SONG).getParentFile().mkdirs());
            Files.write(file(SONG).toPath(), new byte[1]);
            // A kept download is reported as accepted without being queued.
            assertTrue(cache.download(SONG, false, false, null));
            // With storage unmounted, downloadItem must refuse and return false.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            assertFalse(cache.downloadItem("http://localhost:8000/tone.ogg"));
            // Neither call may have started a foreground notification.
            assertNull(shadowOf(cache).getLastForegroundNotification());
        }

        /** The first cache file set keeps the entries the service collected before it. */
        @Test
        public void firstCacheFileKeepsEarlierEntries() {
            // Recorded before any cache file has been chosen.
            cache.setProgress(SONG, 1234);
            cache.setCurrentFile("audio_cache.dat");
            Host.settle();
            assertEquals(1234, cache.getItem(SONG).progress);
        }

        /** A change made while the saver writes stays unsaved, so the next save-if-changed writes it. */
        @Test
        public void changeWhileSavingStaysUnsaved() throws Exception {
            cache.setCurrentFile("audio_cache.dat");
            Host.settle();
            cache.setStatus(SONG, CacheItem.CacheStatus.READY);
            Intent save = new Intent("com.almedor.mboso_tamu.AudioCache.action.SAVE_CACHE");
            // Queues the save as a start of AudioCacheSaver, which is then handled by hand.
            cache.onStartCommand(save, 0, 1);
            Host.service(AudioCacheSaver.class).handle(shadowOf(app).getNextStartedService());
            Thread.sleep(5);
            // This change follows the handled save and must not be marked saved by it.
            cache.setStatus(SONG, DOWNLOADED);
            // Idling the main looper delivers the pending SAVED broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(events.contains("SAVED"));
            // With ONLY_IF_CHANGED, starting the saver again proves the later change is still
            // pending.
            cache.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
            assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }

        /** A kept download whose file has gone counts as deleted at once. */
        @Test
        public void deleteOfMissingFile() {
            cache.setCurrentFile("audio_cache.dat");
            cache.cache.setPath(SONG, cache.cache.createPath(SONG));
            cache.setSaved(SONG, true);
            cache.setStatus(SONG, DOWNLOADED);
            // Returns true at once, though there is no file on disk to remove.
            assertTrue(cache.delete(SONG));
            assertFalse(cache.getItem(SONG).saved);
            assertEquals(CacheItem.CacheStatus.READY, cache.getItem(SONG).status);
        }
    }
}
