/*
 * Robolectric tests of the track-info flow on both screens. A test opens a screen scrolled to the
 * STREAM row and picks "Track info" from one row's context menu. It then checks that the progress
 * dialog shows, waits for the info dialog and reads its title, description and visible optional
 * sections. setUp registers tags for the remote file and maps asset descriptors to "asset@offset"
 * data sources, which lets tagAsset tag an asset by its offset. serve starts a status page on a
 * free port, controlled by the body, hits and release fields; tearDown opens the latch and stops
 * it. statusLineParsing drives HtmlFetchTask directly.
 */
package com.almedor.mboso_tamu;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info: row context menu "Track info" → progress dialog 3 → info dialog 2, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Host setup: Android's own managed dialogs (ShadowActivity's removeDialog doesn't dismiss; none survive recreation). */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio481761.class, Audio481763.class);
    /**
     * These are row indices, matching the titles the tests expect: 0 Track One, 1 Track Two, 2
     * Remote Song, 3 Live Stream.
     */
    private static final int ASSET = 0, UNTAGGED_ASSET = 1, FILE = 2, STREAM = 3;

    private HttpServer server;
    /**
     * Counts the requests to the status page, so the test can check that a failed page is fetched
     * only once per screen.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The count of one holds every "Late" response until countDown. A single countDown then frees
     * all waiting handlers.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The response body for the status page; null makes the handler answer 404.
     */
    private String body;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.streamServer();
        // These three tags are what fileShowsItsTags and the rotation test expect as the file's
        // sections.
        addMetadata("http://localhost:8000/song.ogg", METADATA_KEY_ARTIST, "File Artist");
        addMetadata("http://localhost:8000/song.ogg", METADATA_KEY_ALBUM, "File Album");
        addMetadata("http://localhost:8000/song.ogg", METADATA_KEY_YEAR, "2001");
        // Asset descriptors are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        Host.closeScreens();
        // Opening the latch here frees any handler thread still blocked on a "Late" body before
        // the server stops.
        release.countDown();
        if (server != null) server.stop(0);
    }

    @Test
    public void liveStreamShowsTheServerStatus() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity a = open(type).get();
            pick(a, STREAM);
            Dialog d = info();
            // The song name after "Live Stream" comes from the stream server and may be either
            // track, so the regex accepts both.
            assertTrue(text(d, R.id.title_text), text(d, R.id.title_text).matches("Live Stream\\s+(song|tone)"));
            String status = sections(d);
            // Only the shoutcast section shows here. The listener counts vary, so only the maximum
            // of 32 and the bitrate of 128 are fixed.
            assertTrue(status, status.matches("\\|Status: online\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+Peak listeners: \\d+"
                    + "\\s+Max listeners: 32\\s+Bitrate: 128 kbps"));
            assertEquals("The server's live stream", text(d, R.id.description_text));
        }
    }

    @Test
    public void fileShowsItsTags() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity a = open(type).get();
            pick(a, FILE);
            Dialog d = info();
            assertEquals("Remote Song", text(d, R.id.title_text));
            assertEquals("|File Artist|File Album|2001", sections(d));
        }
    }

    @Test
    public void assetShowsItsTagsOrTitleAndDescriptionOnly() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity a = open(type).get();
            // The tag is registered before the pick, so the fetch started by the pick finds it.
            tagAsset(a);
            pick(a, ASSET);
            Dialog d = info();
            assertEquals("Track One", text(d, R.id.title_text));
            assertEquals("|Asset Artist", sections(d));
            d.dismiss();
            pick(a, UNTAGGED_ASSET);
            d = info();
            assertEquals("Track Two", text(d, R.id.title_text));
            assertEquals("Another short tone", text(d, R.id.description_text));
            // The untagged asset shows no optional section, so sections returns the empty string.
            assertEquals("", sections(d));
        }
    }

    @Test
    public void failingStatusPageShowsTitleAndDescriptionAndIsNotFetchedAgain() throws Exception {
        body = null; // 404
        serve();
        for (Class<? extends Activity> type : SCREENS) {
            // The counter is reset for each screen, so the check for one hit applies to each
            // screen separately.
            hits.set(0);
            Activity a = open(type).get();
            for (int i = 0; i < 2; i++) {
                // The row's URL is pointed at this server's "/stream". The fetch that follows
                // reaches "/7.html", the only context the server has, and is counted there.
                pick(a, STREAM, stream());
                Dialog d = info();
                assertEquals("Live Stream", text(d, R.id.title_text));
                assertEquals("The server's live stream", text(d, R.id.description_text));
                assertEquals("", sections(d));
                d.dismiss();
            }
            // One hit after two picks: the second pick reused the failed result instead of
            // requesting the page again.
            assertEquals(1, hits.get());
        }
    }

    @Test
    public void assetThatCannotBeOpenedClosesTheProgressWithAToast() {
        for (Class<? extends Activity> type : SCREENS) {
            ShadowToast.reset();
            Activity a = open(type).get();
            // An asset row whose URL names no packaged file cannot be opened, so the fetch ends
            // with a toast.
            Dialog progress = pick(a, ASSET, "missing.ogg");
            assertTrue(Host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(progress.isShowing());
            // The latest dialog is still the closed progress dialog, which means no info dialog
            // was opened after the failure.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // The body ends in "Late", so the handler blocks on release and keeps the fetch running
        // while the progress dialog is cancelled.
        body = "1,1,1,32,1,128,Late";
        serve();
        List<TrackInfoTask<?, ?>> tasks = new ArrayList<>();
        for (Class<? extends Activity> type : SCREENS) {
            Activity a = open(type).get();
            Dialog progress = pick(a, STREAM, stream());
            // Each screen's task field is kept so that the test can wait for both tasks after the
            // release.
            tasks.add(a instanceof Audio481761 ? ((Audio481761) a).trackInfoTask : ((Audio481763) a).trackInfoTask);
            progress.cancel();
            Host.settle();
            assertFalse(progress.isShowing());
        }
        // Releasing the blocked handlers lets both cancelled tasks receive a response and finish.
        release.countDown();
        assertTrue(Host.await(() -> tasks.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED)));
        Host.settle();
        // A ProgressDialog is still the latest dialog, so neither finished task opened an info
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void rotationKeepsThePendingItemAndTheShownInfo() {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> c = open(type);
            pick(c.get(), FILE);
            // The screen is recreated while the file's fetch may still be pending; the info must
            // still appear, and it must survive a second recreation once shown.
            c.recreate();
            assertEquals("|File Artist|File Album|2001", sections(info()));
            c.recreate();
            Dialog d = info();
            assertEquals("Remote Song", text(d, R.id.title_text));
            assertEquals("|File Artist|File Album|2001", sections(d));
            d.dismiss();
            // An asset's pending fetch is restored before Audio481763's playlist is back.
            ShadowToast.reset();
            // Host.show returns the same controller, and get gives the current, recreated
            // activity.
            pick(Host.show(c, STREAM).get(), ASSET);
            c.recreate();
            // Either result is accepted: the restored asset fetch either shows the info or ends in
            // the failure toast.
            assertTrue(Host.await(() -> infoShowing() || "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void freshInfoStartsAtTheTopAfterARestoredScroll() {
        for (Class<? extends Activity> type : SCREENS) {
            Bundle saved = new Bundle();
            // A saved scroll of 40 is restored with the screen, yet the field must read 0 once
            // fresh info has been shown.
            saved.putInt("TrackInfoScrollY", 40);
            Activity a = Host.show(Robolectric.buildActivity(type).setup(saved), STREAM).get();
            pick(a, UNTAGGED_ASSET);
            info();
            assertEquals(0, a instanceof Audio481761 ? ((Audio481761) a).trackInfoScrollY : ((Audio481763) a).trackInfoScrollY);
        }
    }

    @Test
    public void statusLineParsing() throws Exception {
        serve();
        String url = stream();
        // The six leading numbers fill the fields in order: 5 current listeners, 1 status, 9 peak,
        // 32 max, 4 unique and 96 bitrate. Everything after them, commas included, is the song
        // title, and the HTML wrapper is not part of it.
        body = "<html><body>5,1,9,32,4,96,Song, with commas</body></html>";
        LoadResult r = fetch(url, null);
        assertEquals("Song, with commas", r.getSongTitle());
        assertEquals(Arrays.asList(5, 1, 9, 32, 4, 96),
                Arrays.asList(r.currentListeners, r.status, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
        // Too few fields, a field that is not a number, or a 404 each report onError with -3,
        // followed by the shared empty result.
        for (String bad : new String[]{"5,1,9", "five,1,9,32,4,96,Song", null}) {
            body = bad;
            assertSame(LoadResult.empty(), fetch(url, -3));
        }
        // Binding port 0 and closing the socket leaves a port that nothing listens on, so the
        // fetch fails with -1.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertSame(LoadResult.empty(), fetch("http://localhost:" + closed + "/stream", -1));
    }

    /** Runs HtmlFetchTask on url; expects onError(url, error) first when error is not null. */
    private static LoadResult fetch(String url, Integer error) {
        List<Object> calls = new ArrayList<>();
        new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String u, int code) {
                calls.add(u + " " + code);
            }
        }).execute(url);
        // When an error is expected there are two calls, the error and then the result; otherwise
        // only the result.
        assertTrue(Host.await(() -> calls.size() == (error == null ? 1 : 2)));
        if (error != null) assertEquals(url + " " + error, calls.get(0));
        // The result is always the last call recorded.
        return (LoadResult) calls.get(calls.size() - 1);
    }

    /** A status page server on a free localhost port: body, or 404 when null; "Late" waits for release. */
    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler runs on pool threads, so a response blocked on "Late" does not hold up other
        // requests.
        server.createContext("/7.html", ex -> {
            hits.incrementAndGet();
            // The body is read once, so the status code and the content of one response come from
            // the same value.
            String b = body;
            try {
                if (b != null && b.endsWith("Late")) release.await();
            } catch (InterruptedException e) {
                // An interrupted wait returns without sending any response.
                return;
            }
            byte[] out = (b == null ? "not found" : b).getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count of what is written next.
            ex.sendResponseHeaders(b == null ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private String stream() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    /** Gives the first asset track (track1.ogg) an artist. */
    private static void tagAsset(Activity a) throws Exception {
        // The asset lives in a folder named after the activity class. Its start offset gives the
        // same "asset@offset" string as the transform set in setUp, so the tag is keyed to that
        // descriptor.
        try (AssetFileDescriptor afd = a.getAssets().openFd(a.getClass().getSimpleName() + "/track1.ogg")) {
            addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    METADATA_KEY_ARTIST, "Asset Artist");
        }
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        return Host.show(Robolectric.buildActivity(type).setup(), STREAM);
    }

    /** Picks "Track info" (group 6) from row i's own context menu, the row's URL replaced by url if given;
     *  returns the progress dialog it shows. */
    private static Dialog pick(Activity a, int i, String... url) {
        // Host.contextItem returns the item of group 6 from row i's menu; assertNotNull fails the
        // test when the row offers none.
        MenuItem item = Host.contextItem(a, i, 6);
        assertNotNull(item);
        // The URL is replaced before the item is selected, so the fetch started by the selection
        // uses it.
        if (url.length > 0) Host.item(a, i).url = url[0];
        assertTrue(a.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the info dialog (2). */
    private static Dialog info() {
        assertTrue(Host.await(TrackInfoTest::infoShowing));
        return ShadowDialog.getLatestDialog();
    }

    private static boolean infoShowing() {
        // ProgressDialog does not derive from the support AlertDialog, so this check tells the
        // info dialog apart from the progress dialog.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The texts of the optional sections that show. */
    private static String sections(Dialog d) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            // Each visible section adds '|' and its text, so visible artist and album give "|File
            // Artist|File Album", and none gives "".
            if (d.findViewById(id).getVisibility() == View.VISIBLE) shown.append('|').append(text(d, id));
        }
        return shown.toString();
    }
}
