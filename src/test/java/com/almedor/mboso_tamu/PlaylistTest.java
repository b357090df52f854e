package com.almedor.mboso_tamu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.*;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playlists built, expanded, saved and loaded through both playlist managers and the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * FILE and FILE1 are the saved playlist file names of the Audio481763 and Audio481761
     * managers. ID is the playlist id that saved writes, and EXTRA prefixes every manager extra
     * the tests read or send, such as STATUS, FILENAME and MAX_AGE_MILLISECS.
     */
    private static final String FILE = "Audio481763_playlist.json", FILE1 = "Audio481761_playlist.json",
            ID = "Audio481763/playlist_913304_702461_481763", EXTRA = "com.almedor.mboso_tamu.PlaylistManager.extra.";
    /**
     * One day in milliseconds: the max age passed to LOAD, and the unit used to age saved files.
     */
    private static final long DAY = 86400000L;
    /** The Audio481763 arrays' list http://localhost:8000/playlist.m3u, as the in-test server answers it. */
    private static final HttpHandler M3U = x -> reply(x, 200, "#EXTM3U\n#EXTINF:3,Fetched One\nsong.ogg\n#EXTINF:3,Fetched Two\ntone.ogg\n");
    /**
     * These are the titles the Audio481763 screen shows after expansion: the resource tracks,
     * followed by the two tracks that M3U serves.
     */
    private static final String EXPANDED = "[Track One, Track Two, Remote Song, Live Stream, Fetched One, Fetched Two]";
    private Application app;
    /**
     * Every recorded broadcast, in arrival order; hear only reads it and never removes entries.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Index just past the last broadcast consumed by hear; earlier entries are never looked at
     * again.
     */
    private int seen;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private ActivityController<?> screen;
    private HttpServer server;
    /**
     * Captured when the test object is built, so tearDown can restore the JVM-wide default after
     * proxy() replaces it; otherwise later tests would send their requests to a stopped server.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registers all five broadcast names for both managers, built from each manager's prefix.
        // hear matches only the suffix, so a broadcast from either manager satisfies it.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio481761_PlaylistManager.getActionPrefix() + "broadcast." + b);
            filter.addAction(Audio481763_PlaylistManager.getActionPrefix() + "broadcast." + b);
        }
        // An IntentFilter matches only when every category of the intent is in the filter, so
        // DEFAULT is added in case the managers' broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Every media source reports a 3000 ms duration with no error, so players can prepare
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        Host.closeScreens();
        // The proxy is restored before the server stops, so that nothing keeps routing to it.
        ProxySelector.setDefault(proxies);
        if (server != null) server.stop(0);
    }

    @Test
    public void managerSavesPlaylistAsJsonAndLoadsItBack() throws Exception {
        Playlist.PlaylistExpander e = expander();
        e.description = "About";
        e.version = 3;
        e.dateCreated = 1000;
        e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        e.ownerClassName = Audio481761.class.getName();
        Playlist p = e.build();
        // A non-zero index and a paused state are set so the round trip shows that both are
        // stored, not reset.
        p.setCurrentIndex(2);
        p.playerState = AudioService.State.Paused;
        Audio481761_PlaylistManager.setCurrentPlaylist(p);
        // SAVE ignores the max age, so 0 is passed.
        app.startService(manager1("SAVE", 0));
        hear("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio481761_PlaylistManager.getStatus(app));

        // The current playlist is cleared, so the playlist checked next can only have come from
        // the file.
        Audio481761_PlaylistManager.setCurrentPlaylist(null);
        // The file was just written, so a one-day age limit accepts it and the status becomes
        // FRESH.
        app.startService(manager1("LOAD", DAY));
        hear("PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio481761_PlaylistManager.getStatus(app));
        Playlist q = Audio481761_PlaylistManager.getCurrentPlaylist();
        assertTrue(q.matches(p) && !q.isEqual(p) && q.size() == p.size());
        // All fields are compared in one concatenated string, so a failure shows both sides in
        // full; item 3's description covers the per-item fields.
        assertEquals(p.name + p.description + p.assetFolder + p.ownerClassName + p.version + p.dateCreated + p.dateModified
                        + p.repeatMode + p.shuffleMode + p.playerState + p.getCurrentIndex() + p.getItem(3).description,
                q.name + q.description + q.assetFolder + q.ownerClassName + q.version + q.dateCreated + q.dateModified
                        + q.repeatMode + q.shuffleMode + q.playerState + q.getCurrentIndex() + q.getItem(3).description);
    }

    @Test
    public void loadReportsStaleFutureMissingAndUnreadableFiles() throws Exception {
        long now = System.currentTimeMillis();
        // A file saved one day and one hour ago is older than the one-day limit, and one saved an
        // hour ahead is also refused as STALE.
        assertEquals("STALE", notLoaded(saved(now - DAY - 3600000L)));
        assertEquals("STALE", notLoaded(saved(now + 3600000L)));
        assertEquals(PlaylistStatus.STALE, Audio481761_PlaylistManager.getStatus(app));
        // The load intent the player sends passes 0: no age limit
        write(FILE1, saved(now - 2 * DAY));
        app.startService(Audio481761_PlaylistManager.createLoadIntent(app, FILE1));
        hear("PLAYLIST_LOADED");
        // A null text deletes FILE1, which the previous load left in place, and the manager then
        // reports NOT_FOUND.
        assertEquals("NOT_FOUND", notLoaded(null));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio481761_PlaylistManager.getStatus(app));
        // A truncated items array cannot be parsed, which gives ERROR_LOADING rather than
        // NOT_FOUND.
        assertEquals("ERROR_LOADING", notLoaded("{\"savedTimeMillis\": 1, \"items\": ["));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio481761_PlaylistManager.getStatus(app));
    }

    @Test
    public void screenLoadsOnStartSavesOnStopAndReexpandsOrReloadsOnRestart() throws Exception {
        proxy(M3U);
        // These stored screen preferences override the file's OFF and SEQUENTIAL modes, as the
        // asserts after loading show.
        app.getSharedPreferences("com.almedor.mboso_tamu.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        write(FILE, saved(System.currentTimeMillis()));
        Audio481763 activity = open();
        // Starting the screen loads the file and then saves it back; both broadcasts arrive in
        // that order.
        hear("PLAYLIST_LOADED");
        hear("PLAYLIST_SAVED");
        assertEquals("[Saved Song]", Host.titles(activity).toString());
        Playlist p = Audio481763_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        // The file is deleted before stop, so its contents afterwards can only come from the save
        // on stop.
        write(FILE, null);
        screen.pause().stop();
        hear("PLAYLIST_SAVED");
        assertEquals("ONE_TRACK", json(FILE).getString("repeatMode"));
        assertEquals("Saved Song", json(FILE).getJSONArray("items").getJSONObject(0).getString("title"));

        // With the manager's stored STATUS set to EXPANDED, a restart re-expands the resource list
        // instead of loading the file.
        app.getSharedPreferences("com.almedor.mboso_tamu.Audio481763.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        screen.restart().resume();
        hear("PLAYLIST_EXPANDED");
        hear("PLAYLIST_SAVED");
        assertEquals(EXPANDED, Host.titles(activity).toString());
        screen.pause().stop();
        hear("PLAYLIST_SAVED");
        // After the save, the stored status is no longer EXPANDED, so this restart loads the fresh
        // file again and shows its single song.
        write(FILE, saved(System.currentTimeMillis()));
        screen.restart().resume();
        hear("PLAYLIST_LOADED");
        assertEquals("[Saved Song]", Host.titles(activity).toString());
    }

    @Test
    public void refreshReexpandsAndSavesTheList() throws Exception {
        proxy(M3U);
        write(FILE, saved(System.currentTimeMillis()));
        Audio481763 activity = open();
        hear("PLAYLIST_SAVED");
        MenuItem refresh = refresh(activity);
        // While the expansion runs, the refresh item's action view stays expanded; it collapses
        // when PLAYLIST_EXPANDED arrives.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        hear("PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, Host.titles(activity).toString());
        hear("PLAYLIST_SAVED");
        // The saved file now holds the six expanded items instead of the single saved song.
        assertEquals(6, json(FILE).getJSONArray("items").length());
        // Playing from the refreshed list: the player's notification opens this screen
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        AudioService player = Host.service(AudioService.class);
        assertTrue(Host.await(() -> shadowOf(player).getLastForegroundNotification() != null));
        // The foreground notification's PendingIntent reopens Audio481763, the screen whose row
        // was played.
        assertEquals(Audio481763.class.getName(), shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedOrCancelledExpandKeepsTheListAndEnds() throws Exception {
        // asked counts two requests. The first gets a 404. The second blocks for up to 10 seconds
        // until answer is released, so a cancel can arrive while it waits.
        CountDownLatch asked = new CountDownLatch(2), answer = new CountDownLatch(1);
        proxy(x -> {
            asked.countDown();
            // Once the first request has counted down, one count remains, so the count being 1
            // identifies that first request.
            if (asked.getCount() == 1) {
                reply(x, 404, "");
                return;
            }
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the handler still replies so the client does
                // not hang.
                Thread.currentThread().interrupt();
            }
            M3U.handle(x);
        });
        write(FILE, saved(System.currentTimeMillis()));
        Audio481763 activity = open();
        hear("PLAYLIST_SAVED");
        MenuItem refresh = refresh(activity);
        activity.onOptionsItemSelected(refresh);
        assertEquals("ERROR_EXPANDING", hear("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio481763_PlaylistManager.getStatus(app));
        assertFalse(refresh.isActionViewExpanded());
        // Cancel while the manager waits for the list
        activity.onOptionsItemSelected(refresh);
        // The test waits until the second request is inside the handler, so the CANCEL below lands
        // mid-fetch.
        assertTrue(Host.await(() -> asked.getCount() == 0));
        app.startService(new Intent(Audio481763_PlaylistManager.getActionPrefix() + "action.CANCEL", null, app,
                Audio481763_PlaylistManager.class));
        Host.settle();
        // The reply is released only after the cancel has been handled, so the fetch completes and
        // the manager must still report the cancel.
        answer.countDown();
        assertEquals("CANCELLED_EXPANDING", hear("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio481763_PlaylistManager.getStatus(app));
        assertEquals("[Saved Song]", Host.titles(activity).toString());
        // An expand handled after a cancel reports that cancel alone, on both managers
        Audio481761_PlaylistManager.setCurrentPlaylist(expander().build());
        app.startService(manager1("CANCEL", 0));
        app.startService(manager1("EXPAND", 0));
        activity.onOptionsItemSelected(refresh);
        // One CANCELLED_EXPANDING comes from each manager. The checks that follow show that
        // nothing else arrived, neither an EXPANDED broadcast nor a second error.
        for (int i = 0; i < 2; i++) assertEquals("CANCELLED_EXPANDING", hear("ERROR").getStringExtra(EXTRA + "STATUS"));
        Host.settle();
        assertEquals(seen, heard.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio481761_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio481763_PlaylistManager.getStatus(app));
    }

    /** A player waiting for the list (download and play) plays its track from the expanded list. */
    @Test
    public void expandHandsTheExpandedListToTheWaitingPlayer() throws Exception {
        proxy(M3U);
        AudioService player = Host.service(AudioService.class);
        // The player is started for track 4 of playlist ID, with a load PendingIntent, and no
        // playlist is given to it yet, so it waits. onStartCommand is called directly with startId
        // 1.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.almedor.mboso_tamu.extra.TRACK_INDEX", 4)
                .putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_ID", ID).putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The manager starts from an empty playlist with the same ID, which is what the player is
        // waiting for.
        Audio481763_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, "Songs").build());
        app.startService(new Intent(Audio481763_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio481763_PlaylistManager.class).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio481763_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio481763_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio481763_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio481763_track_types));
        assertTrue(Host.await(player::isPlaying));
        // In the expanded list, index 4 holds the first fetched M3U track: the order is Track One,
        // Track Two, Remote Song, Live Stream, Fetched One. That is why the player plays Fetched
        // One.
        assertEquals("Fetched One", player.getCurrentItem().title);
    }

    @Test
    public void expandingReplacesPlaylistEntriesByTheirM3uAndPlsTracks() throws Exception {
        assertFalse(Playlist.isExpandable(app, R.array.Audio481761_track_types, R.array.Audio481761_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio481763_track_types, R.array.Audio481763_track_files));
        // Paths beginning with /gone get a 404. Paths ending in .pls get the PLS body, and all
        // others get the M3U body.
        String base = serve(x -> {
            String path = x.getRequestURI().getPath();
            reply(x, path.startsWith("/gone") ? 404 : 200, path.endsWith(".pls")
                    ? "[playlist]\nFile1=a.ogg\nTitle1=Pls A\nLength1=3\nFile2=http://localhost:8000/stream\nLength2=-1\nNumberOfEntries=2\n"
                    : "#EXTM3U\n#EXTINF:-1,Live One\nhttp://localhost:8000/stream\n#EXTINF:5,\nsong.ogg\n");
        });
        Playlist p = new Playlist.PlaylistExpander(ID, "Songs").expand(new String[]{"track1.ogg", base + "/list.m3u", base + "/list.pls"},
                new String[]{"One", "M3U", "PLS"}, new String[]{"d1", "d2", "d3"}, new String[]{"asset", "playlist", "playlist"}).getPlaylist();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            s.append(p.getItem(i).title).append(' ').append(p.getItem(i).type).append(' ').append(p.getItem(i).url).append('\n');
        }
        // Each list entry is replaced, in place, by its tracks. Length -1 gives a STREAM. An empty
        // or missing title takes the entry's own title, M3U or PLS. Relative names resolve against
        // the list's URL, while an absolute URL stays as it is.
        assertEquals("One ASSET track1.ogg\nLive One STREAM http://localhost:8000/stream\nM3U FILE " + base + "/song.ogg\n"
                + "Pls A FILE " + base + "/a.ogg\nPLS STREAM http://localhost:8000/stream\n", s.toString());
        // The asset folder is the part of ID before the slash.
        assertEquals("Audio481763", p.assetFolder);
        // When the only list returns 404, expansion yields no playlist at all rather than an empty
        // one.
        assertNull(new Playlist.PlaylistExpander(ID, "Songs").expand(new String[]{base + "/gone.m3u"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}).getPlaylist());
    }

    @Test
    public void playOrderFollowsRepeatAndShuffleModesAndItemsParcel() {
        // Two identical unshuffled builds: q is kept as the reference order.
        Playlist p = expander().build(), q = expander().build();
        // In a fresh playlist, a manual next lands on index 0, and previous cannot move before it.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(3);
        // At the last of four tracks with repeat off, a track end does not advance.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED) && p.getCurrentIndex() == 3);
        // ONE_TRACK repeats the same track only when a track ends; a manual next still moves on,
        // wrapping from 3 to 0.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL) && p.getCurrentIndex() == 0);
        p.setCurrentIndex(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED) && p.getCurrentIndex() == 0);

        // Shuffled: the current track stays and the rest follow once each, in an order of their own
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Shuffling keeps index 2 current; hasSameOrder then holds for the playlist itself but not
        // for the unshuffled q.
        assertTrue(p.getCurrentIndex() == 2 && p.hasSameOrder(p) && !p.hasSameOrder(q));
        Set<Integer> played = new HashSet<>(Collections.singleton(2));
        for (int i = 0; i < 3; i++) {
            assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
            played.add(p.getCurrentIndex());
        }
        // The starting track 2 plus three advances gives four distinct indexes, so every track
        // played once.
        assertEquals(4, played.size());
        p.repeatMode = Playlist.RepeatMode.OFF;
        int last = p.getCurrentIndex();
        // At the end of the shuffled order with repeat off, next fails, but previous still steps
        // back to a different track.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.previous() && p.getCurrentIndex() != last);

        // After shuffling, isEqual tells p and q apart, while matches still holds, as it would for
        // the same playlist in another order.
        assertTrue(p.isEqual(p) && !p.isEqual(q) && p.matches(q) && !p.matches(null));
        assertEquals(3, q.indexOf(p.getItem(3)));
        // indexOf also finds an item by its URL string.
        assertEquals(2, q.indexOf("http://localhost:8000/song.ogg"));
        q.id = "other";
        // A different id breaks both isEqual and matches.
        assertFalse(p.isEqual(q) || p.matches(q));

        AudioItem item = q.getItem(2);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is rewound so the CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(back.isSameAs(item));
        assertEquals(item.description + item.album + item.artist, back.description + back.album + back.artist);
    }

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndOpenTheirMenus() {
        // The second argument of Host.show differs between tests (0 here, 3 in RingtoneTest); what
        // it controls is not shown.
        screen = Host.show(Robolectric.buildActivity(Audio481761.class).setup(), 0);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertEquals("[Track One, Track Two, Remote Song, Live Stream]", Host.titles(screen.get()).toString());
        assertEquals("A short tone", ((TextView) list.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
        assertFalse(list.getChildAt(1).isSelected());
        list.getChildAt(1).performClick();
        // Selection moves to the clicked row and is cleared from row 0. It may change
        // asynchronously, hence the wait.
        assertTrue(Host.await(() -> list.getChildAt(1).isSelected() && !list.getChildAt(0).isSelected()));
        // The screen's entries, then (downloadable file only) 11, 12, 13, 19, then 14, 16, 17, 18
        assertEquals("[6, 1, 2, 3, 4, 14, 16, 17, 18]", menuGroups(list.getChildAt(0)));
        assertEquals("[6, 1, 2, 3, 4, 11, 12, 13, 19, 14, 16, 17, 18]", menuGroups(list.getChildAt(2)));
    }

    private static String menuGroups(View row) {
        // A long press opens the row's context menu as an AlertDialog, whose list items are
        // MenuItems.
        assertTrue(row.performLongClick());
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            groups.add(((MenuItem) menu.getItem(i)).getGroupId());
        }
        // The dialog is dismissed, so the next long press does not find this one as the latest
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return groups.toString();
    }

    private Playlist.PlaylistExpander expander() {
        // This builds Audio481761's four-track playlist from its resource arrays.
        return new Playlist.PlaylistExpander("Audio481761/playlist_913304_702461_481761", "Songs").withResources(app,
                R.array.Audio481761_track_files, R.array.Audio481761_track_titles, R.array.Audio481761_track_descriptions,
                R.array.Audio481761_track_types);
    }

    private Audio481763 open() {
        ActivityController<Audio481763> c = Host.show(Robolectric.buildActivity(Audio481763.class).setup(), 0);
        // The controller is kept in screen so the test can drive lifecycle calls, and so
        // tearDown's Host.closeScreens runs too.
        screen = c;
        return c.get();
    }

    private static MenuItem refresh(Audio481763 activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    private Intent manager1(String action, long maxAge) {
        // Every manager1 intent names FILE1. maxAge only matters for LOAD: 0 means no limit, as
        // the createLoadIntent case shows.
        return new Intent(Audio481761_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio481761_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE1).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The status the manager reports for a file with this text (null: no file) loaded with one day max age. */
    private String notLoaded(String text) throws Exception {
        write(FILE1, text);
        app.startService(manager1("LOAD", DAY));
        return hear("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
    }

    /** A saved playlist of Audio481763, as the loader reads it, with one track. */
    private static String saved(long savedAt) {
        // Single quotes keep the JSON readable inside a Java literal, and replace turns them into
        // double quotes. The one item's URL is on localhost:8000.
        return ("{'savedTimeMillis': " + savedAt + ", 'id': '" + ID + "', 'assetFolder': 'Audio481763', 'repeatMode': 'OFF',"
                + " 'shuffleMode': 'SEQUENTIAL', 'playerState': 'Stopped', 'currentIndex': 0, 'items': [{'url':"
                + " 'http://localhost:8000/song.ogg', 'title': 'Saved Song', 'description': 'From the file', 'type': 'FILE'}]}")
                .replace('\'', '"');
    }

    private void write(String name, String text) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // A null text deletes the file and fails if none was there, so callers must have written
        // it first.
        if (text == null) assertTrue(file.delete());
        else Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private JSONObject json(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8"));
    }

    /** Waits for the next broadcast of a playlist manager with this name, past those already heard. */
    private Intent hear(String name) {
        // A one-element array lets the lambda record the index it found.
        int[] at = {-1};
        assertTrue("no " + name, Host.await(() -> {
            // The scan starts at seen and stops at the first action ending in the name. With heard
            // holding [LOADED, SAVED] and seen at 0, hear("SAVED") sets seen to 2, so the earlier
            // LOADED can no longer be heard.
            for (int i = seen; i < heard.size() && at[0] < 0; i++) {
                if (heard.get(i).getAction().endsWith("." + name)) at[0] = i;
            }
            return at[0] >= 0;
        }));
        seen = at[0] + 1;
        return heard.get(at[0]);
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // HttpExchange treats a length of 0 as chunked and -1 as no body, so an empty reply sends
        // -1.
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    private String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which serve then reads back for the base URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Sends every HTTP request (the screen's http://localhost:8000/ list too) to an in-test server. */
    private void proxy(HttpHandler handler) throws IOException {
        serve(handler);
        // ProxySelector.of sends every HTTP request through the in-test server. It sees absolute
        // URIs, and getRequestURI().getPath() still yields the path.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    }
}
