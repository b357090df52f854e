/*
 * Robolectric tests that build the two player screens and check what each shows when it opens,
 * plus the parent-class check of AndromoActivity.ThemeHelper. The Audio481763 test brings up the
 * stream server through Host and registers a local-broadcast receiver before the activity is
 * built. It then waits until both the expanded playlist and the SAVED status are in place, and
 * checks the broadcast, the fetched row and the saved file. Both screen tests end in assertOpened,
 * which holds the toolbar, player-control and first-row checks they share.
 */
package com.almedor.mboso_tamu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens from its launcher entry with its playlist, toolbar and player controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void audio481761OpensWithItsArrays() {
        Host.install();
        AppCompatActivity screen = Robolectric.buildActivity(Audio481761.class).setup().get();
        // Built from the arrays in onCreate: no manager round trip, no looper run needed.
        assertEquals(Arrays.asList("Track One", "Track Two", "Remote Song", "Live Stream"), Host.titles(screen));
        assertOpened(screen, "Audio 481761");
    }

    @Test
    public void audio481763ExpandsAndSavesWhenNoSavedFile() throws Exception {
        // The server is started before the screen is built because the two server tracks expected
        // below come from its playlist.
        Host.streamServer();
        Host.install();
        Context app = RuntimeEnvironment.getApplication();
        List<String> notLoaded = new ArrayList<>();
        // Android matches a broadcast only if the filter holds every category the intent carries,
        // so CATEGORY_DEFAULT is added next to the action built from the manager's prefix.
        IntentFilter filter = new IntentFilter(Audio481763_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before buildActivity, so a broadcast sent while the screen
        // opens is already captured in notLoaded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notLoaded.add(intent.getStringExtra(Audio481763_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        AppCompatActivity screen = Robolectric.buildActivity(Audio481763.class).setup().get();
        File saved = new File(app.getFilesDir(), "Audio481763_playlist.json");
        // Six is the length of the expected title list below; waiting on the SAVED status as well
        // ensures the file has been written before it is read.
        assertTrue(Host.await(() -> Host.titles(screen).size() == 6
                && Audio481763_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));
        // Exactly one not-loaded broadcast arrives, and its status is NOT_FOUND, because the app's
        // files directory holds no saved playlist yet.
        assertEquals(Arrays.asList(PlaylistStatus.NOT_FOUND.name()), notLoaded);
        // The playlist entry gives way to the tracks of the server's playlist.m3u.
        assertEquals(Arrays.asList("Track One", "Track Two", "Remote Song", "Live Stream", "Server Song One",
                "Server Song Two"), Host.titles(screen));
        // Index 5 is the last row, "Server Song Two", which was read from the server rather than
        // from the arrays.
        AudioItem fetched = Host.item(screen, 5);
        assertEquals("http://localhost:8000/tone.ogg", fetched.url);
        assertEquals(AudioItem.Type.FILE, fetched.type);
        // The saved JSON must contain a server title, which shows that the expanded list was
        // written and not the list built from the arrays.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Server Song Two"));
        assertOpened(screen, "Audio 481763");
    }

    /** AndromoActivity's up button follows the parent class names: a name of this app counts, a missing one not. */
    @Test
    public void parentReachableOnlyForExistingClass() {
        AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();
        assertTrue(helper.isParentReachable(withParents(Audio481763.class.getName()), "material"));
        assertFalse(helper.isParentReachable(withParents("com.almedor.mboso_tamu.Missing"), "material"));
    }

    /**
     * The anonymous subclass is built with new rather than through Robolectric, and it only
     * replaces the parent names the helper reads, so no screen is launched.
     */
    private static Audio481761 withParents(String... names) {
        return new Audio481761() {
            @Override
            public String[] getParentClassNamesArray() {
                return names;
            }
        };
    }

    /** Toolbar title, no up button (activity_000_classes is empty), idle controls coloured from the toolbar theme. */
    private static void assertOpened(AppCompatActivity screen, String title) {
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(title, bar.getTitle().toString());
        // The masked value is 0 only while the up-button flag is off.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        TextView track = screen.findViewById(R.id.track_title);
        assertEquals(screen.getString(R.string.no_track), track.getText().toString());
        // Both times read 0:00 because nothing has been played yet.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // ToolbarTheme: colorPrimary for the panel, its textColorPrimary for the controls.
        assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFFAFAFA, track.getCurrentTextColor());
        // The adapter's first row shows the first item.
        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioItem first = Host.item(screen, 0);
        // getChildAt(0) needs the list to have laid out at least one row by the end of setup.
        assertEquals(first.title, ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(first.description, ((TextView) list.getChildAt(0).findViewById(R.id.row_description)).getText().toString());
    }
}
