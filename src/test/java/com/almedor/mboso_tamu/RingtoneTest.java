/*
 * Tests setting a playlist row's sound as ringtone, notification or alarm from both screens, and
 * the refusals. Each test drives the row context menu, the write-settings dialog and system
 * screen, the storage rationale and prompt, and finally SetRingtoneService, whose RINGTONE_SET and
 * ERROR local broadcasts are collected in results. A ContentProvider registered under the
 * MediaStore authority records inserted rows and backs them with cache files, so a test can
 * compare copied bytes and sound flags. open must run first for each screen type: it resets
 * storage state, registers the receiver and provider and shows the screen. Access states are set
 * through Robolectric shadows before every menu choice.
 */
package com.almedor.mboso_tamu;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set a row as ringtone, notification or alarm sound through each screen and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RingtoneTest {
    /**
     * This prefix builds the service's broadcast actions, RINGTONE_SET and ERROR.
     */
    private static final String SET = "com.almedor.mboso_tamu.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Only action names are kept, in arrival order; awaitSet clears the list after each success.
     */
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { results.add(intent.getAction()); }
    };
    private Application app;
    private Activity screen;
    /**
     * A new provider is set up on every open, so its ids and rows start empty for each screen
     * type.
     */
    private MediaStoreStandIn media;

    /**
     * Both screens, each sound type: the write-settings dialog, the system screen (request 50), the
     * storage rationale and prompt, the service; then again with both accesses held. The three
     * sources: an asset, the URL over HTTP, a downloaded copy (saved only for the alarm).
     */
    @Test
    public void setsEachSoundTypeThroughTheScreenAndService() throws Exception {
        Host.streamServer();
        // The notification case checks that the copied file matches these song bytes, and the
        // alarm case checks it against the cached bytes.
        byte[] song = Files.readAllBytes(Paths.get("stubs/media/song.ogg")), cached = "cached copy".getBytes();
        for (Class<? extends Activity> type : List.of(Audio481761.class, Audio481763.class)) {
            open(type);
            // Row 2's URL is registered in the cache with a file of known bytes, so the alarm case
            // can prove which copy was used.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            String url = Host.item(screen, 2).url;
            File copy = new File(cache.createPath(url));
            copy.getParentFile().mkdirs();
            Files.write(copy.toPath(), cached);
            cache.setPath(url, copy.getPath());
            byte[] asset = Files.readAllBytes(Paths.get("src/main/assets", type.getSimpleName(), Host.item(screen, 0).url));
            // Each case lists the context menu group, the sound type, the row, the expected file
            // bytes and the expected media folder.
            Object[][] cases = { // group, type, row, bytes, folder
                    {1, TYPE_RINGTONE, 0, asset, Environment.DIRECTORY_RINGTONES},
                    {2, TYPE_NOTIFICATION, 2, song, Environment.DIRECTORY_NOTIFICATIONS},
                    {3, TYPE_ALARM, 2, cached, Environment.DIRECTORY_ALARMS}};
            for (Object[] c : cases) {
                int group = (Integer) c[0], sound = (Integer) c[1], row = (Integer) c[2];
                String what = type.getSimpleName() + " group " + group;
                // Only the alarm case marks the cached copy as saved, so the notification case
                // fetches row 2 over HTTP and gets the song bytes instead.
                cache.setSaved(url, sound == TYPE_ALARM);
                // Each case starts without either access, so the whole dialog and permission
                // sequence runs.
                canWrite(false);
                shadowOf(app).denyPermissions(STORAGE);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

                assertTrue(what, choose(row, group));
                // Accepting the write-settings dialog starts the system screen with request code
                // 50.
                press(DialogInterface.BUTTON_POSITIVE);
                ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
                assertEquals(50, settings.requestCode);
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                assertEquals("package:com.almedor.mboso_tamu", settings.intent.getDataString());
                // Access is granted before the cancelled result returns. The flow then goes on to
                // the storage rationale, so access is checked again rather than relying on the
                // result code.
                canWrite(true);
                shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
                press(DialogInterface.BUTTON_POSITIVE);
                // The storage prompt's request code equals the menu group chosen.
                assertEquals(what, group, answer(true));
                Uri uri = awaitSet(what, sound);
                assertArrayEquals(what, (byte[]) c[3], Files.readAllBytes(media.file(uri).toPath()));
                ContentValues values = media.rows.get(uri);
                assertEquals(Host.item(screen, row).title, values.getAsString(MediaStore.MediaColumns.TITLE));
                // The media row's relative path is the standard folder for this sound type.
                assertEquals(c[4], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                assertEquals(what, List.of(sound == TYPE_RINGTONE, sound == TYPE_NOTIFICATION, sound == TYPE_ALARM),
                        List.of(values.getAsBoolean(AudioColumns.IS_RINGTONE), values.getAsBoolean(AudioColumns.IS_NOTIFICATION),
                                values.getAsBoolean(AudioColumns.IS_ALARM)));

                // The same choice is repeated with both accesses now held: no system screen is
                // started, and the service runs directly.
                assertTrue(what, choose(row, group));
                assertNull(shadowOf(screen).getNextStartedActivityForResult());
                awaitSet(what + " held", sound);
            }
        }
    }

    /** Each refusal starts no service; the write-settings and storage refusals leave no request pending. */
    @Test
    public void refusesWithoutAccessOrForLiveStreamNoTelephonyOrNoStorage() throws Exception {
        for (Class<? extends Activity> type : List.of(Audio481761.class, Audio481763.class)) {
            open(type);
            results.clear();
            shadowOf(app).denyPermissions(STORAGE);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            canWrite(false);
            assertTrue(choose(0, 2));
            // Declining the write-settings dialog ends the attempt.
            press(DialogInterface.BUTTON_NEGATIVE);
            assertNothingPending();
            // The system screen left without granting access.
            canWrite(false);
            assertTrue(choose(0, 2));
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(50, shadowOf(screen).getNextStartedActivityForResult().requestCode);
            shadowOf(screen).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
            assertNothingPending();
            // Storage: the rationale declined, then the system prompt denied.
            assertTrue(choose(0, 2));
            press(DialogInterface.BUTTON_NEGATIVE);
            assertNothingPending();
            // With no rationale to show, the screen goes straight to the system prompt, which is
            // denied below.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            assertTrue(choose(0, 2));
            assertEquals(2, answer(false));
            assertNothingPending();

            shadowOf(app).grantPermissions(STORAGE);
            String notification = app.getString(R.string.notification_sound);
            // Row 3 is the live stream, and a stream cannot be used as a notification sound.
            assertTrue(choose(3, 2));
            assertEquals(app.getString(R.string.unable_to_set_live_stream, notification), ShadowToast.getTextOfLatestToast());
            // No telephony: the menu drops the ringtone entry, and one picked before that is refused.
            MenuItem ringtone = Host.contextItem(screen, 0, 1);
            TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(Host.contextItem(screen, 0, 1));
            select(ringtone);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            // With external storage removed, the choice is refused with a toast and no service
            // starts.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            assertTrue(choose(0, 2));
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, notification), ShadowToast.getTextOfLatestToast());
            Host.settle();
            // No refusal in this loop started the service, since no broadcast arrived.
            assertEquals(type.getSimpleName(), List.of(), results);
        }
    }

    @Test
    public void reportsErrorWhenTheCopyFails() throws Exception {
        open(Audio481761.class);
        canWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Every openFile call now throws, so the service's copy fails after the row was inserted.
        media.full = true;
        assertTrue(choose(0, 3));
        assertTrue(Host.await(() -> !results.isEmpty()));
        assertEquals(List.of(SET + "ERROR"), results);
        // The alarm default is left unset after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
        // The row made for the copy goes with it: the sound lists show no empty entry.
        assertEquals(1, media.lastId);
        assertEquals(Map.of(), media.rows);
    }

    @After
    public void tearDown() {
        Host.closeScreens();
    }

    private void open(Class<? extends Activity> type) {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted again, since the refusal test leaves it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        screen = Host.show(Robolectric.buildActivity(type).setup(), 3).get();
        // The test waits until the cache service has created its cache, which setsEachSoundType
        // reads straight after open.
        assertTrue(Host.await(() -> AudioCacheService.findCache("audio_cache.dat") != null));
        Host.settle();
    }

    /** Waits for RINGTONE_SET and returns the new default of the type: the media store's latest row. */
    private Uri awaitSet(String what, int sound) {
        // Exactly one RINGTONE_SET must arrive, and no ERROR. results is then cleared for the next
        // case.
        assertTrue(what, Host.await(() -> !results.isEmpty()));
        assertEquals(what, List.of(SET + "RINGTONE_SET"), results);
        results.clear();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, sound);
        // The new default must be the media store's latest row, since lastId counts every insert.
        assertEquals(what, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.lastId), uri);
        return uri;
    }

    /** Settings.System.canWrite reads the WRITE_SETTINGS app op. */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED is used to deny access, and MODE_ALLOWED to grant it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A late return from the write-settings screen, with access, starts nothing: no request is pending. */
    private void assertNothingPending() {
        // The latest dialog is kept so the check can show that no new dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        canWrite(true);
        // Access is now held and an OK result arrives; if a request were still pending it would
        // start the next step. No started activity and the same latest dialog prove that none is
        // pending.
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        Host.settle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    /** Long-presses the row and picks its context menu entry of the group; false when the menu lacks it. */
    private boolean choose(int row, int group) {
        // A null entry means the menu has no item of that group for the row, as with the ringtone
        // entry once telephony is gone.
        MenuItem entry = Host.contextItem(screen, row, group);
        if (entry != null) select(entry);
        return entry != null;
    }

    private void select(MenuItem entry) {
        screen.onContextItemSelected(entry);
        // Host.settle lets the started work and dialogs run before the test checks them.
        Host.settle();
    }

    private void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is checked to be showing, so a button of an already dismissed dialog is never
        // clicked.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.settle();
    }

    /** Answers the screen's permission prompt through the activity's result dispatch; returns its request code. */
    private int answer(boolean granted) {
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.getAction());
        // The grant is applied before the result is delivered, so the screen's own permission
        // check agrees with the result array.
        if (granted) shadowOf(app).grantPermissions(STORAGE);
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        return prompt.requestCode;
    }

    /** Robolectric has no media store: this stand-in keeps the inserted rows and their files. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are keyed by their content URI with its appended id, and delete removes them again.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        /**
         * Ids start at 1 and only grow, even after a delete, so lastId is always the newest row.
         */
        int lastId;
        /**
         * When set, openFile always fails, as a full device would.
         */
        boolean full;

        /**
         * Each row's data lives in the cache directory under "media" plus the row id.
         */
        File file(Uri uri) { return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri)); }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is incremented before use, so the first row is id 1.
            Uri row = ContentUris.withAppendedId(uri, ++lastId);
            rows.put(row, values);
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (full) throw new FileNotFoundException("No space left on device");
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * query returns null, so any caller that queries this provider gets no cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return rows.remove(uri) != null ? 1 : 0; }
    }
}
