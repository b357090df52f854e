/*
 * Checks playback through both screen classes against the AudioService that Host runs. setUp
 * starts the HTTP server once per JVM and installs a MediaPlayer info provider: SONG lasts 3665000
 * ms, and any other source lasts LENGTH unless a test adds an entry to media. open() closes the
 * old screens, reinstalls the services and clears the stored modes, so tests start clean. show()
 * opens a second screen on the same service for cross-screen cases. idle() moves the main looper's
 * virtual clock, and Host.await pumps the looper and started intents until the service reaches the
 * expected state.
 */
package com.almedor.mboso_tamu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback (play controls, shuffle and repeat, share, the Stop item, download and play) through the real screens, AudioService and playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Most tests loop over both classes and run the same checks on each.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio481761.class, Audio481763.class);
    private static final String SONG = "http://localhost:8000/song.ogg";
    /**
     * 5000 ms appears on screen as "0:05".
     */
    private static final int LENGTH = 5000;
    /**
     * The SharedPreferences file where the screens store the REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private static final String MODES = "com.almedor.mboso_tamu.AudioActivity";

    // Sources the host's MediaPlayer tells apart; any other lasts LENGTH ms.
    private final Map<DataSource, MediaInfo> media = new HashMap<>();
    /**
     * Set by open(); show() and every await lambda read it.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.streamServer();
        // 3665000 ms is 3665 s, or 1 h 1 min 5 s, which is the "1:01:05" the first test expects.
        // media belongs to the test instance, so it is filled again for each test.
        media.put(DataSource.toDataSource(SONG), new MediaInfo(3665000, 0));
        // A source missing from media gets a fresh LENGTH-long MediaInfo on every lookup.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> media.getOrDefault(ds, new MediaInfo(LENGTH, 0)));
    }

    @After
    public void tearDown() {
        // Screens left open would keep reacting to the next test's services and broadcasts.
        Host.closeScreens();
    }

    @Test
    public void playControlsAndNotificationFollowTheService() {
        for (Class<? extends Activity> type : SCREENS) {
            // Each pass reopens on new services, so the assertions on the second screen class
            // start from a stopped service.
            Activity screen = open(type);
            SeekBar seek = screen.findViewById(R.id.seekbar);
            View time = screen.findViewById(R.id.time_current);
            Host.row(screen, 1).performClick();
            assertTrue(Host.await(service::isPlaying));
            Playlist mine = service.getPlaylist();
            assertEquals(1, mine.getCurrentIndex());
            // Track Two lasts LENGTH, so its total reads 0:05.
            assertEquals("Track Two 0:05", text(screen, R.id.track_title) + " " + text(screen, R.id.time_total));
            assertPlayShown(screen, false);
            Intent owner = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(type.getName(), owner.getComponent().getClassName());   // the notification opens this screen
            assertTrue(owner.getBooleanExtra("fromNotification", false));
            // 1500 ms displays as "0:01" because the time text drops the fraction of a second,
            // while the seek bar holds raw milliseconds (1500).
            idle(1500);
            assertEquals("0:01", text(screen, R.id.time_current));
            assertEquals(1500, seek.getProgress());
            // Pause shows Play and blinks the time; a drag seeks; Play resumes.
            screen.findViewById(R.id.pause).performClick();
            assertTrue(Host.await(service::isPaused));
            assertPlayShown(screen, true);
            // Right after the pause the time is hidden; 500 ms later it is shown again, which is
            // one step of the blink.
            assertEquals(View.INVISIBLE, time.getVisibility());
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            // fromUser true makes this a drag, so the service seeks. idle(0) runs the posted work
            // without advancing the clock.
            shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
            idle(0);
            assertEquals(3000, service.getCurrentPosition());
            assertEquals("0:03", text(screen, R.id.time_current));
            screen.findViewById(R.id.play).performClick();
            assertTrue(Host.await(service::isPlaying));
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            // Next and Prev move the service; the remote song plays from its URL (h:mm:ss).
            screen.findViewById(R.id.next).performClick();
            assertTrue(Host.await(() -> mine.getCurrentIndex() == 2 && service.isPlaying()));
            assertEquals("Remote Song 1:01:05", text(screen, R.id.track_title) + " " + text(screen, R.id.time_total));
            screen.findViewById(R.id.prev).performClick();
            assertTrue(Host.await(() -> mine.getCurrentIndex() == 1 && service.isPlaying()));
            // The Stop item stops the service (and its notification) and resets the controls.
            screen.onOptionsItemSelected(options(screen).findItem(R.id.stop));
            assertTrue(Host.await(service::isStopped));
            assertTrue(shadowOf(service).isForegroundStopped());
            // The title is empty once stopped, so the joined text starts with a space.
            assertEquals(" 0:00", text(screen, R.id.track_title) + " " + text(screen, R.id.time_current));
            assertPlayShown(screen, true);
            screen.onOptionsItemSelected(options(screen).findItem(R.id.goto_current_track));
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
            // With the service on another playlist Next moves the local cursor; Play then plays it here.
            service.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
            screen.findViewById(R.id.next).performClick();
            assertEquals(2, mine.getCurrentIndex());
            assertTrue(Host.row(screen, 2).isSelected());
            screen.findViewById(R.id.play).performClick();
            // Play on this screen moves the service back to this playlist, and it plays the
            // selected row.
            assertTrue(Host.await(() -> service.getPlaylist() == mine && service.isPlaying()));
            assertEquals("Remote Song", text(screen, R.id.track_title));
            // Closing the screen while paused ends its blinking.
            screen.findViewById(R.id.pause).performClick();
            assertTrue(Host.await(service::isPaused));
            Host.closeScreens();
            // Two checks 500 ms apart both show the time. A blink still running would hide it on
            // one of them.
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    /** The track on, tapped on the other screen, goes on there; the notification then opens that screen. */
    @Test
    public void sameTrackOnOtherScreenMovesTheNotification() {
        // row 2 on Audio481763 starts the track; show() then opens Audio481761 on the same running
        // service, without a reinstall.
        Host.row(open(Audio481763.class), 2).performClick();
        assertTrue(Host.await(service::isPlaying));
        AudioItem playing = service.getCurrentItem();
        Host.row(show(Audio481761.class), 2).performClick();
        assertTrue(Host.await(() -> Audio481761.class.getName().equals(service.getPlaylist().ownerClassName)));
        // The same AudioItem object, with playback still on, shows the track was not restarted
        // when the playlist's owner changed.
        assertTrue(service.isPlaying() && service.getCurrentItem() == playing);   // not restarted
        Intent owner = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio481761.class.getName(), owner.getComponent().getClassName());
    }

    @Test
    public void trackEndMovesOnByRepeatAndShuffle() {
        // With media empty every source, SONG included, lasts LENGTH, so idling LENGTH always
        // reaches a track end.
        media.clear();
        Activity screen = open(Audio481763.class);
        Playlist list = service.getPlaylist();
        int last = list.size() - 1;
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat starts OFF because open() cleared the stored modes.
        assertEquals(1, playToEnd(screen, 0));         // OFF: on to the next track
        assertTrue(service.isPlaying());
        assertEquals(last, playToEnd(screen, last));   // OFF: stop after the last
        assertTrue(service.isStopped());
        // One click moves OFF to ONE_TRACK, and the second click moves it to ALL_TRACKS, the same
        // cycle the toasts test checks.
        repeat.performClick();
        assertEquals(1, playToEnd(screen, 1));         // ONE_TRACK: the same again
        assertTrue(service.isPlaying());
        repeat.performClick();
        assertEquals(0, playToEnd(screen, last));      // ALL_TRACKS: round to the first
        assertTrue(service.isPlaying());
        // SHUFFLE: track ends follow the playlist's shuffled play order.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The expected order is read by stepping the same Playlist object the service uses, one
        // step per track. ALL_TRACKS is still set, so the track ends that follow must visit those
        // indices in the same sequence.
        int[] order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            list.next(Playlist.AdvanceReason.MANUAL);
            order[i] = list.getCurrentIndex();
        }
        for (int next : order) {
            // One LENGTH of virtual time is exactly one whole track, so each step is a single
            // track end.
            idle(LENGTH);
            assertEquals(next, list.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void errorShowsItsMessage() {
        // Setting SONG as the data source throws at once, so row 2 (Remote Song) fails in both
        // screens.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG), new IOException("refused"));
        Activity last = null;
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = last = open(type);
            Host.row(screen, 2).performClick();
            assertTrue(Host.await(() -> "Unable to play Remote Song".equals(text(screen, R.id.track_title))));
            assertTrue(service.isStopped());
            assertPlayShown(screen, true);
        }
        // A remote item failing while it plays is prepared again three times, then reported.
        MediaInfo failing = new MediaInfo(LENGTH, 0);
        failing.scheduleErrorAtOffset(100, 1, 0);
        media.put(DataSource.toDataSource("http://localhost:8000/stream"), failing);
        // The retry check runs on the screen from the loop's last pass, which is bound to the
        // service from the last open().
        Activity screen = last;
        Host.row(screen, 3).performClick();
        assertTrue(Host.await(service::isPlaying));
        idle(1000);
        // The 1000 ms idle leaves room for every retry's 100 ms error; after three retries the
        // service gives up and stops.
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Live Stream", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenus() {
        // The arrays follow the cycle from the cleared state, OFF: ONE_TRACK, then ALL_TRACKS,
        // then back to OFF.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            SharedPreferences prefs = screen.getSharedPreferences(MODES, Context.MODE_PRIVATE);
            ImageView repeat = screen.findViewById(R.id.indicator_repeat);
            ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
            // The repeat indicator's color filter in the OFF state; each later state is compared
            // against it.
            Object off = repeat.getColorFilter();
            for (int i = 0; i < 3; i++) {
                repeat.performClick();
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(modes[i], service.getPlaylist().repeatMode);
                assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
                // The filter matches the OFF one only on the third click, which brings the mode
                // back to OFF.
                assertEquals(i == 2, off.equals(repeat.getColorFilter()));
            }
            shuffle.performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertNotEquals(off, shuffle.getColorFilter());
            shuffle.performClick();
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
            assertEquals(off, shuffle.getColorFilter());
            // The submenus show the stored choice checked and set a new one.
            Menu menu = options(screen);
            // Repeat ended the loop at OFF and shuffle was toggled back off, so both off items are
            // checked.
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked() && menu.findItem(R.id.shuffle_mode_off).isChecked());
            screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
            screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            menu = options(screen);
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
        }
    }

    @Test
    public void shareSendsListeningTo() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            AudioItem first = service.getPlaylist().getItem(0);
            // The fields are set on the playlist's own item object, so the stopped-state share
            // text later includes them.
            first.artist = "Band";
            first.album = "Live";
            // With no track playing, the share text falls back to the app's name.
            assertEquals("Listening to Mboso Tamu", share(screen, options(screen).findItem(R.id.share)));   // no track
            Host.row(screen, 0).performClick();
            assertTrue(Host.await(service::isPlaying));
            assertEquals("Listening to Track One", share(screen, options(screen).findItem(R.id.share)));    // now playing
            // Context entries in group 4 go through onContextItemSelected inside share(); a row's
            // share adds its URL.
            assertEquals("Listening to Remote Song " + SONG, share(screen, Host.contextItem(screen, 2, 4)));     // a row
            // Stopped: the current item, with artist and album in each screen's order.
            screen.onOptionsItemSelected(options(screen).findItem(R.id.stop));
            assertTrue(Host.await(service::isStopped));
            // The two screen classes put artist and album in opposite orders.
            assertEquals(type == Audio481761.class ? "Listening to Track One (Band, Live)" : "Listening to Track One (Live, Band)",
                    share(screen, options(screen).findItem(R.id.share)));
        }
    }

    @Test
    public void downloadAndPlayLoadsTheScreensPlaylist() {
        // Downloads need mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] titles = {"Remote Song", "Server Song Two"};   // rows 2 and 5: remote files not downloaded yet
        for (String url : new String[] {SONG, "http://localhost:8000/tone.ogg"}) {
            // Both remote URLs throw if they are set straight on the player, so playback can
            // succeed only from the downloaded copy.
            ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not the download"));
        }
        for (int i = 0; i < 2; i++) {
            // The service is on the other screen's playlist when this screen asks to download and play.
            Host.row(open(SCREENS.get(1 - i)), 0).performClick();
            assertTrue(Host.await(service::isPlaying));
            Activity screen = show(SCREENS.get(i));
            String owner = screen.getClass().getName();
            int track = 2 + 3 * i;
            // The row's context entry in group 11 is picked, which should move the service onto
            // this screen's playlist.
            screen.onContextItemSelected(Host.contextItem(screen, track, 11));
            assertTrue(Host.await(() -> owner.equals(service.getPlaylist().ownerClassName) && service.isPlaying()));
            assertEquals(track, service.getPlaylist().getCurrentIndex());
            assertEquals(titles[i], service.getNowPlayingText());
        }
    }

    /** Opens a screen on fresh services and stored modes, after closing the screens open. */
    private Activity open(Class<? extends Activity> type) {
        // Screens close before the reinstall so that no old screen is still bound when its
        // services are destroyed. commit() clears the stored modes at once, before the new screen
        // reads them.
        Host.closeScreens();
        Host.install();
        service = Host.service(AudioService.class);
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(MODES, 0).edit().clear().commit();
        return show(type);
    }

    /** Opens a screen on the running services and waits for its playlist. */
    private Activity show(Class<? extends Activity> type) {
        // setup() runs create, start and resume. Host.show with rows 0 then waits until the list
        // shows at least one row.
        Activity screen = Host.show(Robolectric.buildActivity(type).setup(), 0).get();
        assertTrue(Host.await(() -> service.getPlaylist() != null));
        return screen;
    }

    /** Plays a row to its end; returns the service's track index then. */
    private int playToEnd(Activity screen, int position) {
        Host.row(screen, position).performClick();
        // Waiting for the index and playing state means the idle below starts at the beginning of
        // this track.
        assertTrue(Host.await(() -> service.getPlaylist().getCurrentIndex() == position && service.isPlaying()));
        // Every source lasts LENGTH only after media.clear(), so this idle reaches the track's
        // end.
        idle(LENGTH);
        return service.getPlaylist().getCurrentIndex();
    }

    private static Menu options(Activity screen) {
        // A fresh menu each time: onPrepareOptionsMenu sets the checked items from the current
        // modes.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects a Share entry; returns the text of the ACTION_SEND it starts. */
    private static String share(Activity screen, MenuItem item) {
        // Group 4 marks the row context-menu entries; any other group is treated as an options
        // menu item.
        if (item.getGroupId() == 4) {
            screen.onContextItemSelected(item);
        } else {
            screen.onOptionsItemSelected(item);
        }
        // The share is read as the next activity the screen started, which must be a plain-text
        // ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertPlayShown(Activity screen, boolean play) {
        assertEquals(play, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(!play, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    /** Lets time pass on the main looper: player events, position ticks, blinking. */
    private static void idle(long ms) {
        // idleFor moves the looper's virtual clock forward and runs each task that falls due,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
