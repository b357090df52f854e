/*
 * Shows one playlist of audio tracks in a list with player controls (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives a bound AudioService through start intents, while a bound
 * AudioCacheService keeps per-track download and playing states that a background task reconciles
 * with files on disk. onStart binds both services and registers local broadcast receivers, and
 * onStop unbinds them, unregisters the receivers and saves the playlist. The playlist is either
 * built at once from resource arrays or loaded and expanded by the playlist manager service, which
 * reports back through broadcasts that swap in the new playlist, hand it to the player and refresh
 * the adapter. Context menu entries carry their action in the group id and the list position in
 * the item id. Setting a track as ringtone, notification or alarm sound passes through the
 * write-settings screen and the storage permission prompt, with the pending mode and index held in
 * fields across both.
 */
package com.almedor.mboso_tamu;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and, through updateAdapter, both
 * the item click and context menu listener of the list adapter, so every user action on the screen
 * arrives at a method of this class.
 */
public class Audio481761 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Playlist file name handed to the playlist manager by loadPlaylist, expandPlaylist and
     * savePlaylist, and inside the pending load intent built for "Download & Play", so all four
     * refer to the same stored playlist.
     */
    static final String PLAYLIST_FILE = "Audio481761_playlist.json";
    /**
     * File the cache service loads when it connects and nothing is loaded yet; the cache service's
     * current file is set first in the connection callback.
     */
    static final String CACHE_FILE = "Audio481761_cache.dat";

    // Theme helper object.
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private static boolean enabled = true;

    // Color scheme
    int appNameResId = -1;
    /**
     * Background color of the music controls, set from the toolbar swatch in onToolbarSwatchReady;
     * it keeps its default of 0 when the swatch is -1.
     */
    private int toolbarColor;
    /**
     * Starting accent color; applyColorTheme replaces it, except when it is called with -1 and no
     * toolbar theme attribute resolves, in which case this value stays in use.
     */
    private int activeColor = -536870913;
    /**
     * Color of the shuffle and repeat indicators in their off state; applyColorTheme derives it
     * from the toolbar theme's secondary color, or copies activeColor when no theme resolves.
     */
    private int inactiveColor = -536870913;

    // Whether to handle menu items for context menu.
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled these flags decide both whether an entry is added in
     * onCreateItemContextMenu and whether onContextItemSelected acts on it, so turning one off
     * hides the entry and ignores a stale selection of it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Whether to show share icon in options menu.
    private boolean shareVisible = true;

    // AudioService instance for playing tracks.
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop; it
     * decides whether onStart and playTrack call bindService again.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart or playTrack does not bind again while the
     * connection is still pending; onStop clears it only when the service was bound.
     */
    private boolean serviceBindPending = false;

    // Playlist
    private Playlist playlist;

    // AudioCacheService instance for cache sync
    private AudioCacheService cacheService;
    private AudioCacheApi cacheServiceRef;
    /**
     * True while cacheConnection is bound; onStart binds only when it is false and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;

    // LinearLayoutManager for RecyclerView
    protected LinearLayoutManager layoutManager;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * The receiver fields are created and registered in onStart only when null, and unregistered
     * and set back to null in onStop, so a null field always means that receiver is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist loader/expander
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Seek bar.
    private SeekBar seekBar;

    /**
     * Next visibility the blinker applies to the current-time view; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler used to post dialog changes and track info results to the main thread, so they run
     * after the current dialog callback returns rather than inside it.
     */
    private final Handler uiHandler = new Handler();

    // Play icon.
    private ImageButton playButton;

    // Pause icon.
    private ImageButton pauseButton;

    // Playlist operations menu item
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner should start but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts it once the item is found, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is true only for a playlist that the
     * manager loads or expands, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefresh;

    // Local broadcast manager for receiving service broadcasts.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache sync task; startCacheSync replaces the reference on each call and onStop
     * cancels the one it holds.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * pendingRequestCode holds the set-as mode: 1 ringtone, 2 notification, 3 alarm.
     * pendingTrackIndex holds the playlist index of the chosen track. Both are -1 when no request
     * is pending. They must survive the trip through the write-settings screen and the permission
     * prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * When true, the first track is played once both the playlist and the player service are
     * available, in onServiceConnected or updateAdapter, and the flag is then cleared.
     */
    private boolean resumeAutoPlay;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; whichever of
     * onServiceConnected and updateAdapter first has both a playlist and the service plays it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Chooses between the asynchronous load and expand path through the playlist manager and the
     * synchronous build from resource arrays; it is saved across recreation because the manager
     * may still be busy.
     */
    private boolean playlistExpandable;
    private boolean configChanging;

    // Track metadata dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched for dialog 3; non-null means a fetch is pending, and it is
     * saved as a Parcelable so a recreated activity can resume showing the progress dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 is shown; the dialog's OK and cancel handlers clear it, and onCreate
     * reads the saved value to decide the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL compared against in isDifferentFromLastHtml; when the item URL equals it,
     * onPrepareDialog skips the HTML fetch and posts the fallback. Being volatile, a write on any
     * thread is seen by the main thread reading it.
     */
    volatile String lastBadHtml;
    /**
     * These texts fill the sections of dialog 2; onPrepareDialog shows a section only when its
     * text is non-null and non-empty, and all of them survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by the result and failure paths.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; the no_track string here means nothing is playing.
     */
    private String statusText;
    /**
     * Player mode read from podcast preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Single reused toast, so quick taps on shuffle or repeat replace its text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * These views are looked up lazily on first use; onStop clears titleView so the next use finds
     * it again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Blinks the current time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible; before the view has
            // been looked up the tick does nothing, and stopBlinking leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Processes the click event on a list item.
     *
     * @param position position of the list item.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as -1, means no valid row and is ignored.
        if (position < 0) {
            return;
        }
        // playTrack moves the playlist cursor and sends the play intent; nothing is played without
        // a bound player service.
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Connection used both by onStart and by playTrack when they bind to the player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when connection is made to the service. Updates the state of the player
         * controls based on whether or not the service is playing.
         *
         * @param name service component name.
         * @param iBinder service binder.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder exposes the service through a reference whose get may return null, which
            // the null checks that follow allow for.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // With the service known the seek bar can be enabled and filled from the player when
            // it is using this playlist.
            updateSeekBarState();
            // A player paused on this playlist when the activity rebinds gets the blinking time
            // display again.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Playlist hand-over and auto play both need the activity's playlist and the service.
            if (playlist != null && audioService != null) {
                // Get the current playlist from the player service; if it matches the one this activity is using,
                // switch this activity's playlist to the service's instance and tell the adapter to refresh the list.
                Playlist currentPlaylist = audioService.getPlaylist();
                // A player with no playlist or an empty one adopts the activity's playlist, with
                // retries reset and resume turned off.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumable(false);
                } else {
                    // When the player already holds a playlist that matches, the activity switches
                    // to the player's instance so cursor and state changes are shared, and the
                    // adapter is pointed at it; a non-matching playlist is left alone and
                    // isPlaybackActive stays false.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumable(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Play the track passed in the extras of the intent used to start this activity,
                // or the first track if auto play is pending.
                if (autoPlayTrack >= 0) {
                    // A requested track takes precedence over resuming at track 0; both markers
                    // are cleared so a later reconnect does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                } else if (resumeAutoPlay) {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the stored preferences now that
            // colors and service are settled.
            updateModeIndicators();
        }

        /**
         * Called when the connection to the service is disconnected.
         *
         * @param name service component name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStart will bind again on the next start.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; binding is done in onStart and undone in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when connection is made to the cache service. Sets up the cache files.
         *
         * @param name service component name.
         * @param iBinder service binder.
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The current file is set before loadIfNotFound, which is given CACHE_FILE.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound(CACHE_FILE);
            // A first sync runs right away; AudioCacheServiceReceiver runs another when the cache
            // service broadcasts that its data has loaded.
            startCacheSync();
        }

        /**
         * Called when the connection to the service is disconnected.
         *
         * @param name service component name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /** Brings the list in line with the cache; run when the cache service connects and when its file has loaded. */
    private void startCacheSync() {
        // A new task is needed each time because an AsyncTask runs only once; the activity field
        // must be set before execute because doInBackground reads it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Raw AsyncTask that reads the playlist, the cache service and the player service from the
     * activity on a worker thread and returns a Boolean telling onPostExecute whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio481761 activity;

        /**
         * Brings the cache states of the playlist items in line with the files on disk
         * and the player's state.
         *
         * @param objects unused.
         * @return true if any cache state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set whenever a cache entry is changed, so the adapter is redrawn only when something
            // changed.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With the cache unavailable every file counts as missing, so every saved or
                // downloaded entry is downgraded below.
                final boolean cacheEnabled = NetworkUtil.isCacheAvailable();
                final boolean autoDownloadEnabled = NetworkUtil.canDownload();
                // With the player service known the loop also aligns playing states with the
                // player; without it only file presence is reconciled.
                if (activity.audioService != null) {
                    // When the player is on another playlist, currentItem is the empty item so no
                    // track here counts as the current one.
                    final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Checked for each item so a cancel from onStop stops the loop at the next
                        // item rather than after the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameTrack = item.isSameAs(currentItem);

                            // Only URLs the cache already knows are reconciled; other items are
                            // left untouched here.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: an entry marked saved whose file was deleted, or with
                                // the cache unavailable, has its saved flag cleared.
                                if (cacheItem.saved) {
                                    boolean exists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading only when auto download is
                                // allowed, and never for non-downloadable items or live streams.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the player's current track the state comes from the player:
                            // streaming playback gives STREAMING, other playback PLAYING, a pause
                            // PAUSED, and any other player state leaves the entry as it is. This
                            // runs whether or not the cache already held the URL.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheStatus status = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                if (status != null) {
                                    activity.cacheService.setStatus(url, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded checks run, so
                    // playing states are not touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean exists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground.
            boolean hasChanges = (Boolean) result;
            // No redraw when the task was cancelled, nothing changed or the list view is gone.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Processes the context menu (long hold) event on a list item.
     *
     * @param menu menu that was created.
     * @param position position of the list item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. Each entry's item id is the list position and its
        // group id the action, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item itself exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, since setAsRingtone refuses ringtones
            // on devices without one.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies a color theme.
     *
     * @param swatch swatch (accent color).
     */
    @SuppressWarnings("deprecation")
    private void applyColorTheme(int swatch) {

        // A swatch of -1 means none is available, so the primary color of the toolbar theme is
        // used instead.
        if (swatch == -1) {

            // No swatch so use theme styling to get default color.
            int resid = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme attribute that does not resolve returns 0, and activeColor then keeps its
            // earlier value.
            if (resid != 0) {
                activeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.wrapTheme(this, resid));
            }

        } else {

            activeColor = swatch;

        }

        // The inactive color falls back to the active one and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        inactiveColor = activeColor;
        int resid = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.wrapTheme(this, resid), activeColor);
        }

        // Play, pause, previous, next, title and both time labels take the active color, while the
        // shuffle and repeat indicators start with the inactive one; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the current mode.
        ImageView imageButton = null;

        imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * Processes the click event on a player control.
     *
     * @param view view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Each branch picks its action from the clicked view's id, so a view without a matching id
        // is ignored.
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index to the service; with no playlist the index
            // extra is 0 and the service is given a null playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.almedor.mboso_tamu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart puts on its bind intent.
                    intent.putExtra("com.almedor.mboso_tamu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are only sent when the player service is known; otherwise the
                // click does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is on this playlist the service moves to the previous track;
                // otherwise only the playlist cursor moves and the list is redrawn to show the new
                // current row.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Manual advance when the player is not on this playlist; the reason is passed
                    // so the playlist can tell a user step from an automatic one.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any shuffle mode other than SEQUENTIAL is switched to SEQUENTIAL, so the button
                // always toggles between the two.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (getRepeatModeSetting()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Processes the selection of a context menu item.
     *
     * @param menuItem menu item selected.
     * @return true if item processed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the list position set in onCreateItemContextMenu; -1 is passed
        // straight to the superclass.
        int index = menuItem.getItemId();
        Intent intent = null;

        if (index != -1) {

            // Handle context menu selection, according to code (group ID) specified when setting up
            // the menu.
            int code = menuItem.getGroupId();
            // Cases that return true skip the analytics step at the end; the cases that break fall
            // through to it.
            switch (code) {

                // Modes 1, 2 and 3 are ringtone, notification and alarm. When system settings are
                // not writable the user is first sent to the write-settings screen, and
                // onActivityResult continues to the storage permission step. The selection is
                // consumed even when the mode is disabled.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(1, index);
                        } else {
                            requestWriteSettingsAndSetAs(1, index);
                        }
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(2, index);
                        } else {
                            requestWriteSettingsAndSetAs(2, index);
                        }
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAs(3, index);
                        } else {
                            requestWriteSettingsAndSetAs(3, index);
                        }
                    }
                    return true;

                // Share sends the item's "listening to" text; if that comes out empty the app name
                // version is used instead, and a missing item or playlist only shows a toast.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String message = describeNowPlaying(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;

                // Track info stores the item and shows progress dialog 3; onPrepareDialog for id 3
                // starts the fetch for pendingTrackItem.
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download & Play is offered only for downloadable items that are not live
                // streams. Each pending intent gets a fresh request code from PendingIdGenerator,
                // because with flags 0 an equal intent under the same request code would reuse an
                // existing PendingIntent and its old extras.
                case 11:
                    // Download & Play.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = PendingIdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            // Prepare to play the downloaded item when the download is complete.
                            Intent playIntent = new Intent("com.almedor.mboso_tamu.audio.action.PLAY", null, this,
                                    AudioService.class);
                            // The play intent names the track index, player type, playlist id,
                            // manager action prefix and title, so the service receiving it after
                            // the download can identify what to play.
                            playIntent.putExtra("com.almedor.mboso_tamu.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.almedor.mboso_tamu.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio481761_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.almedor.mboso_tamu.extra.TITLE", title);
                            }
                            // A pending load of PLAYLIST_FILE travels inside the play intent as an
                            // extra for whatever handles the play.
                            Intent loadIntent = Audio481761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                            PendingIntent downloadPI = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // Without a pending intent the download is not started at all and only
                            // an error toast is shown.
                            if (downloadPI == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service starts the download directly with the autoplay
                            // pending intent; otherwise an explicit intent starts the cache
                            // service with the URL, the autoplay flag and the same pending intent.
                            if (cacheService != null) {
                                // If the cache service is available, use it to start the download.
                                cacheService.download(item.url, false, true, downloadPI);
                            } else {
                                // Otherwise pass the info needed to create and initialize the cache service.
                                Intent downloadIntent = new Intent("com.almedor.mboso_tamu.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY_INTENT", downloadPI);
                                startService(downloadIntent);
                            }
                            // Breaks out of the switch, unlike the other download cases, so
                            // analytics are recorded.
                            break;
                        }
                    }
                    return true;

                // Download only queues the item; when the cache service is not bound the start
                // intent carries the URL with autoplay false.
                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // If the cache service is available, use it to queue the download.
                                    cacheService.downloadItem(item.url);
                                } else {
                                    // Otherwise pass the info needed to create and initialize the cache service,
                                    // which automatically starts queued downloads.
                                    Intent downloadIntent = new Intent("com.almedor.mboso_tamu.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    return true;

                // Groups 14 and 15 both play through playTrack and then record analytics.
                case 14:
                case 15:
                    // Play.
                    playTrack(index);
                    break;

                // Pause is sent only when the player is on this playlist and the selected row is
                // its current track; any other row is ignored.
                case 16:
                    // Pause.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumable(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                // Stop follows the same rule as pause: same playlist and current row only.
                case 17:
                    // Stop.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumable(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;

                // On the player's current track the player seeks to 0 and the cached progress is
                // cleared; on any other track only the cached progress is cleared, and only when
                // the cache service is bound. The list is redrawn in either case that changed
                // something.
                case 18:
                    // Reset position.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setResumable(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Delete goes through the bound cache service or, when unbound, through a start
                // intent with the DELETE action and the URL.
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                // If the cache service is available, use it to delete the file.
                                cacheService.delete(item.url);
                            } else {
                                // Otherwise pass the info needed to create and initialize the cache service.
                                Intent deleteIntent = new Intent("com.almedor.mboso_tamu.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", item.url);

                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                // Group ids not handled here, such as those of the superclass, go to super.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Record usage analytics for this action.
            eventName();
            getActivityTitleForAnalytics();
            return true;

        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the views looked up below exist from here on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481761_activity_title);

        // With the inflated id set to NO_ID the controls root keeps the id from its own layout;
        // onToolbarSwatchReady later looks the controls up by R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = null;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Configure the RecyclerView and its adapter/list layout manager.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks by several methods later on, so the layout must
        // provide R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is looked up once and used in share texts.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getResId(this);
        }

        // These locals shadow the fields and are used only to choose the load age further down.
        boolean showingTrackInfo = false;
        boolean pendingItem = false;

        // Restore the track info and playlist loader info from saved info.
        if (savedInstanceState != null) {
            // After a recreation the track info state, the dialog texts and the pending fetch item
            // come back from the bundle so the dialogs can be rebuilt.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                pendingItem = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is put back on screen right away instead of waiting for the player.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh menu state is restored because the menu is rebuilt after this.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Track requested by the caller; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        resumeAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean expanding = Audio481761_PlaylistManager.isLoadingOrExpanding(this);

        if (!expanding) {
            // An expandable playlist is loaded from the saved file; the max age is one day
            // (86,400,000 ms) on a plain start and 0 when a track info dialog or fetch is being
            // restored.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio481761_track_types,
                    R.array.Audio481761_track_files);
            if (playlistExpandable) {
                // Load the saved playlist (if any); the max age is one day.
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !pendingItem ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // with the stored shuffle and repeat modes, and the adapter is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio481761/playlist_913304_702461_481761";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio481761_track_files,
                        R.array.Audio481761_track_titles,
                        R.array.Audio481761_track_descriptions,
                        R.array.Audio481761_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // If an asynchronous load/expand is pending, restore the refresh menu item's state later.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, both flags are worked out from the
                // resources; after recreation they were restored from the bundle above.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio481761_track_types,
                        R.array.Audio481761_track_files);
            }
            // While an expansion is running the spinner is started, or marked pending until the
            // menu exists.
            if (Audio481761_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

        // Get the display's initial rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The initial rotation is recorded in lastRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors come from the theme first; onToolbarSwatchReady applies them again once the
        // toolbar color is known.
        applyColorTheme(-1);

    }

    /**
     * Creates the specified dialog.
     *
     * @param id dialog ID.
     * @return created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while it loads; other ids
        // go to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2:

                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case 3:
                // While track info is being fetched, show a ProgressDialog so the user
                // knows what is going on.
                ProgressDialog progress = new ProgressDialog(this);
                // The progress dialog is indeterminate because the fetch reports no progress.
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch, drops the pending item and removes
                        // the dialog so the next request builds a fresh one; with no task running
                        // the dialog is cancelled but not removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });

                return progress;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show because removeDialog and recreation may have rebuilt
        // its view.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the "no title" text instead of an empty line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same rule is applied to artist, album, year, stream status and description:
                // heading, divider and text are all shown for a non-empty value and all hidden
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text has not been laid out yet, so
                        // scrolling at once would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that suits the pending item; with no item the dialog
            // removes itself.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                AssetFileDescriptor file;

                if (item.type.isLiveStream()) {
                    // For a live stream the page at its URL is fetched, unless it is the URL held
                    // in lastBadHtml or null, in which case the fallback info is shown without a
                    // fetch.
                    if (isDifferentFromLastHtml(item.url)) {

                        pendingTrackItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new ShowTrackInfoLoadCallback(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.url);
                    } else {
                        // Posted, so dialog 3 is shown before the fallback removes it.
                        uiHandler.post(new ShowTrackInfoFallback(this, item));
                    }

                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new ShowTrackInfoCallback(this, item);
                    // Asset tracks are read through an asset file descriptor, with the playlist's
                    // asset folder in front of the URL when one is set, for example folder "audio"
                    // and URL "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            file = getAssets().openFd(uri);
                            assetTask.execute(file);
                        } catch (IOException e) {
                            // When the asset cannot be opened the pending state is cleared and a
                            // failure runnable is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFailureRunnable(this));
                            }

                        }

                    } else {
                        // Any other item has its info fetched from its URL.
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.url);
                    }

                }
            } else {
                // The removal is posted so it runs after the dialog that is being prepared has
                // been shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated from resources on each creation, then adjusted below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced onto the toolbar with its own icon; otherwise it is removed
        // from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; a pending spinner request is
        // applied now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is shown again once the delayed ad load completes.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, contentAdLayout);

    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled so its result does not arrive at a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // The blinking of a paused track would go on holding this activity.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Processes the selection of an options menu item.
     *
     * @param menuItem menu item selected.
     * @return true if item processed, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // processed decides whether super.onOptionsItemSelected is called at the end; it is called
        // only when this stays false.
        boolean processed = true;
        Intent intent = null;

        AudioItem item = null;

        switch (menuItem.getItemId()) {
            // This item only shows the "no current track" toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The list position is saved before expanding so updateAdapter can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat mode options.
            case R.id.repeat_mode_all:

                // The repeat options need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            // A prepared player supplies the now-playing text, ignored when it is the no_track
            // string, and a remote item adds its URL after a space. Without a prepared player the
            // playlist's current item is described, and an empty result falls back to the app name
            // text.
            case R.id.share:

                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                processed = true;
                break;

            // Shuffle mode options.
            case R.id.shuffle_mode_off:

                // processed stays false for both shuffle options, so the superclass also receives
                // the item after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                processed = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                processed = false;
                break;

            // Stop is sent only when the player service is known, but the item counts as handled
            // either way.
            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                processed = true;
                break;

            default:
                processed = false;

        }

        if (!processed) {
            processed = super.onOptionsItemSelected(menuItem);
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored list position and player state current even if
        // the process is ended while in the background.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the stored preferences rather than from the playlist,
        // so the menu matches what setShuffleMode and setRepeatMode last saved.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // OFF is the default choice in case the switch matches none of the modes.
                int id = R.id.repeat_mode_off;
                switch (getRepeatModeSetting()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles callbacks generated by requesting permissions.
     *
     * @param requestCode result request code.
     * @param permissions permissions that were granted or denied.
     * @param grantResults granted/denied results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the set-as mode that requestStorageAndSetAs passed to
        // requestPermissions. The track index comes from pendingTrackIndex. The pending values
        // are cleared after any result, including codes passed on to super.
        switch (requestCode) {
            // Request codes 1 to 3 are the set-as modes passed by requestStorageAndSetAs. An empty
            // result array, as on a cancelled request, counts as denied.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared after any result, granted or denied.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the system's write settings screen.
     *
     * @param requestCode request code.
     * @param resultCode result code.
     * @param data result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestWriteSettingsAndSetAs opens the write-settings
        // screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The result code is not used; whether settings are now writable is checked
                // directly, and only then does the flow continue to the storage permission with
                // the saved mode and index.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the write permission the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expanded playlist is expanded again and a saved one is
        // reloaded if it is less than a day old.
        if (playlistExpandable) {
            // The ad refresh is tied to the same expandable-playlist condition as the reload.
            AdManager.refresh();
            // An expanded playlist is expanded again; a saved one is reloaded with a one-day max
            // age; any other status leaves the playlist as it is.
            PlaylistStatus status = Audio481761_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change; onPause resets it to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass saves first, then the track info, dialog and menu state needed to rebuild
        // this screen.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If track info is shown, save the scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh menu flags and the expandability flag are saved so onCreate does not need to ask
        // the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can show it before the player reconnects.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player mode is read again on every start since the preferences may have changed while
        // the activity was stopped.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // Bound with BIND_AUTO_CREATE, so the player service is created if it is not running; the
        // START action and player type 0 go in the bind intent.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.almedor.mboso_tamu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almedor.mboso_tamu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound in the same way; its connection callback loads the cache and
        // starts a sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Player broadcasts for state, now-playing text, position, track changes and errors are
        // received through the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.broadcast.STATE_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.POSITION_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.TRACK_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almedor.mboso_tamu.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Only the cache LOADED broadcast is received, and it triggers another cache sync.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.AudioCache.broadcast.LOADED");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // The playlist manager reports loaded, not loaded, saved, expanded and error results
        // through these actions.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are brought in line with whatever is already known; if the service is not bound
        // yet they show the idle state until onServiceConnected runs.
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio481761_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled so it does not keep working after the services are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The cached title and seek bar are dropped so they are looked up again after restart;
        // dropping titleView also makes updateSeekBarState refresh the title from the player.
        titleView = null;
        seekBar = null;
        // Any spinning refresh item is collapsed and the pending spinner request cleared.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // The controls background follows the toolbar swatch; with swatch -1 it keeps its current
        // color.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The toolbar's text color becomes the accent color of the controls, so they read like
        // toolbar content on the toolbar-colored background.
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared theme helper for the "material" theme.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the player service is known and is playing from a playlist that matches this
     * one; most control and broadcast handling is skipped when it is false.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updateSeekBarState() {
        // The seek bar is looked up on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                // Once prepared, the seek bar range is the duration in milliseconds, and positions
                // map onto it one to one.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the player when the title view was dropped, no title
                    // is stored, or the no_track string is showing.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int progress = audioService.getCurrentPosition();
                    String msg;
                    // A position of -1 from the player means none yet, so the bar and label show 0
                    // and "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        msg = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        msg = "0:00";
                    }
                    setCurrentTime(msg);

                    progress = audioService.getDuration();
                    if (progress != -1) {
                        msg = TimeFormatter.format(progress);
                    } else {
                        msg = "0:00";
                    }
                    setTotalTime(msg);

                    // While playing, progressRunnable is scheduled in one second and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; it only acts on user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and empty, play button, zero times, the no_track title,
                // no blinking, and a list redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the Pause button if current track is playing; otherwise show the Play button.
        isPlaying = isPlaying && isPlaybackActive();
        // The play and pause buttons are cached on first use; isPlaying is also forced false when
        // the player is on another playlist, so the play button then stays visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaybackState() {

        // Store the list position and playback state in the activity's preferences so they can be
        // restored when the activity is restarted.

        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Stored in this activity's own preferences, apart from the shared audio preferences
            // that getPrefs returns.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are stored only when a playlist
                        // exists; commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With no list view nothing is done, including the auto play steps below.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            // The first playlist creates the adapter with this activity as context and as both
            // listeners; later playlists are handed to the existing adapter.
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio481761);
            recyclerView.setAdapter(adapter);

        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the position savePlaybackState stored, 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto play only starts when the player is stopped, or paused on another playlist, so a
        // track already playing or paused on this playlist is not restarted. The marker is cleared
        // either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeAutoPlay = false;
            } else if (resumeAutoPlay) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                resumeAutoPlay = false;
            }
        }
    }

    /**
     * The view is looked up on first use and the text is dropped when the layout has none.
     */
    private void setCurrentTime(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private void setTotalTime(String msg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }


    /**
     * Starts playing a track.
     *
     * @param position position of the track to play in the loaded list.
     */
    private void playTrack(int position) {
        // The cursor moves even when nothing can be played, so the list still shows the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read through the adapter at the same position, so the adapter must
            // already be set.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            // Without a bound player nothing is sent; the service gets this playlist with retries
            // reset and resume turned off before the play intent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumable(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.almedor.mboso_tamu.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping titleView makes the next updateSeekBarState take the title from the
                // player.
                titleView = null;

                // When not bound yet, the same intent is used to bind, and onServiceConnected then
                // updates the controls; otherwise they are updated now.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarState();
                }
            }
        }
    }

    /**
     * Seek bar change listener.
     */
    private class SeekBarChangeListener implements
            SeekBar.OnSeekBarChangeListener {

        /**
         * Required method.
         *
         * @param seekBar seek bar.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Unused.
        }

        /**
         * Required method.
         *
         * @param seekBar seek bar.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Unused.

        }

        /**
         * Seeks the player and updates the display time when the user changes the seek position.
         *
         * @param seekBar  seek bar.
         * @param progress playback position in milliseconds.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user are acted on, so progress set from code does not seek. The
            // time label follows the drag even when the player is on another playlist; only the
            // seek is skipped then.
            if (fromUser && audioService != null) {
                if (isPlaybackActive()) {
                    audioService.seekTo(progress);
                }
                String msg = TimeFormatter.format(progress);
                setCurrentTime(msg);
            }
        }
    }

    /**
     * Recurring task to keep progress bar updated.
     */
    private Runnable progressRunnable = new Runnable() {
        // Runs on the seek bar's message queue; it stops when the service or seek bar is gone, or
        // when the player is no longer playing.
        @Override
        public void run() {

            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String s = TimeFormatter.format(position);
                    setCurrentTime(s);
                } else {
                    // A position of -1 is passed to the seek bar, which clamps it to its minimum,
                    // and the label shows "0:00".
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Rescheduled only while playing; updateSeekBarState starts it again on the next
                // Playing state.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The text is stored even when no title view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for an audio item.
     *
     * @param item audio item.
     * @return text describing the item.
     */
    private String describeNowPlaying(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
        // remote item then has a space and its URL appended; with no title the text is the URL
        // alone; the result is wrapped in the listening_to string.
        String text = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String media = title + " (";
                    if (hasArtist) {
                        media = media + artist;
                        if (hasAlbum) {
                            media = media + ", " + album;
                        }
                        if (hasYear) {
                            media = media + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            media = media + album;
                            if (hasYear) {
                                media = media + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                media = media + year;
                            }
                        }
                    }

                    media += ")";
                    title = media;
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;

            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }

        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the screen name for analytics.
     *
     * @return screen name for analytics tracking.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481761_activity_title);
    }

    /**
     * Gets the settings for repeat mode from shared preferences.
     *
     * @return repeat mode.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        // A missing value defaults to OFF, while a stored name that matches no mode makes valueOf
        // throw IllegalArgumentException. The fallback to the playlist, the service, and then OFF
        // is only reached when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the settings for shuffle mode from shared preferences.
     *
     * @return shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        // Same rules as getRepeatModeSetting for the shuffle mode stored under "PLAYLIST_MODE",
        // defaulting to SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gets the shared preferences object used by the audio activities.
     *
     * @return shared preferences object or null.
     */
    private SharedPreferences getPrefs() {
        // A preferences file opened by a fixed name, separate from the activity's own
        // getPreferences file used for the list position.
        return getSharedPreferences("com.almedor.mboso_tamu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param fileName cached file name.
     * @return true if the file exists.
     */
    private boolean cacheFileExists(String fileName) {
        // Missing cache service, null or empty names count as no file; otherwise the cache service
        // builds the path that is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the player service, keeping the service's current track.
     *
     * @param newPlaylist loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the equality test
        // compares the player's playlist with the new one. A player playlist that is neither equal
        // nor matching is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkConsistency();
                if (!audioServicePlaylist.isEqual(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The player's current index is kept unless it is -1 or points at a different
                    // item than the one playing; then the playing item is looked up in the new
                    // playlist by item, then by URL. Example: the playing track moved from row 2
                    // to row 5, so index 5 becomes current.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's state so list rows show the right playing
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Clears progress without disabling the bar, so dragging still works.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both indicators are redrawn from the stored preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    /**
     * Receiver to handle broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All five actions are ignored when the player is not on this playlist, so another
            // playlist's playback does not change these controls.
            String action = intent.getAction();

            // If there's no audio track active, then ignore any state change events.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.almedor.mboso_tamu.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.almedor.mboso_tamu.extra.STATE");
                // The STATE extra must hold the exact name of a State; a null or unknown value
                // makes valueOf throw.
                AudioService.State opState = AudioService.State.valueOf(state);
                switch (opState) {
                    // While preparing, the pause button already shows and the time is reset to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is cleared to an empty string unless it is the no_track
                    // text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateSeekBarState, which fills the bar and restarts
                    // the one-second polling.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause leaves the position shown and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.almedor.mboso_tamu.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position in milliseconds, 0 when absent.
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.almedor.mboso_tamu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    String s = TimeFormatter.format(msec);
                    setCurrentTime(s);
                }
            } else if ("com.almedor.mboso_tamu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a non-empty text is blanked when the player is
                // stopped and a real title was showing, matching the title-clearing rule of the
                // Stopped case.
                String title = intent.getStringExtra("com.almedor.mboso_tamu.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);

            } else if ("com.almedor.mboso_tamu.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.almedor.mboso_tamu.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String title = intent.getStringExtra("com.almedor.mboso_tamu.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }

            }
        }
    }

    /**
     * Receiver to handle broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.almedor.mboso_tamu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.almedor.mboso_tamu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver to handle broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is using this activity's playlist (or none).
                boolean updateService = true;
                // Computed against the old playlist before it is replaced: the service is updated
                // only when it has no playlist or one that matches the activity's current one.
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                // The stored modes win over whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // The manager hands over the loaded playlist through a static holder; null means
                // nothing arrived and the broadcast is ignored.
                Playlist loadedPlaylist = Audio481761_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateModeIndicators();

                    // The playlist is saved right after it is loaded.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls are refreshed, with blinking resumed if the player is paused on
                    // this playlist.
                    updateSeekBarState();

                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, for example one older than the max age,
                // it is expanded from the track sources instead.
                expandPlaylist();
            } else if ("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service is using this activity's playlist (or none).
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // Handled like a load except that the playlist is not saved here, since
                // expandPlaylist asks the manager to save after expanding, and the spinner stops.
                Playlist loadedPlaylist = Audio481761_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.almedor.mboso_tamu.Audio481761.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; save and load errors are ignored.
                String errStatus = intent.getStringExtra("com.almedor.mboso_tamu.PlaylistManager.extra.STATUS");
                if (errStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver to handle broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each LOADED broadcast from the cache service starts a new sync so list states
            // reflect the loaded data.
            startCacheSync();
        }
    }

    /**
     * The manager loads PLAYLIST_FILE with the given max age in milliseconds and replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.almedor.mboso_tamu.Audio481761.PlaylistManager.action.LOAD",
                null, this, Audio481761_PlaylistManager.class);
        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's holder first gets a fresh playlist built with the stored modes, then the
     * manager is asked to expand it from the resource arrays and save the result; the spinner
     * starts or is marked pending.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almedor.mboso_tamu.Audio481761.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio481761_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio481761/playlist_913304_702461_481761";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = this.getClass().getName();
        Audio481761_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481761_track_files);
        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481761_track_titles);
        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481761_track_descriptions);
        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481761_track_types);

        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * The holder must be set before startService so the manager saves this playlist and not an
     * earlier one.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almedor.mboso_tamu.Audio481761.PlaylistManager.action.SAVE",
                null, this, Audio481761_PlaylistManager.class);

        intent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio481761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The stream status block is built only for a non-empty result; the song title
                    // is appended below the item title after a blank line when non-empty.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                                item.title;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate on separate lines.
                        shoutcast = getString(result.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty so their sections are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Ends a track info fetch: the task and the pending item are cleared.
     */
    void finishTrackInfoFetch() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Removes the track info dialog (id 2) so it is rebuilt for the new track, scrolled to the top.
     */
    void closeTrackInfoWebView() {
        // Removing the dialog makes the next showDialog(2) build a new one.
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu so its texts match the track info now shown.
     */
    void setClearTrackInfoMenuText() {
        invalidateOptionsMenu();
    }

    /**
     * A null URL counts as not different, so the fallback path is taken.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive color; SHUFFLE keeps the current
     * drawable in the active color; any other value gets the plain icon in the inactive color.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the active color; the final SRC_IN filter replaces
        // any filter set earlier in the switch.
        final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message            message to display.
     * @param listener           dialog button listener.
     * @param cancelListener dialog cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button value; the cancel
        // listener covers back presses and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Set shuffle mode, and if it is set to ON, shuffle the playlist.
        if (playlist != null) {
            // Turning shuffle on reshuffles the activity's playlist; turning it off only changes
            // the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        // The player's playlist also takes the mode and is shuffled only when its order differs
        // from the activity's, so a shared instance just shuffled above is not shuffled twice.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service's playlist if it isn't already in this activity's order.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under "PLAYLIST_MODE", where getShuffleModeSetting reads it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The player service, the playlist and the stored "REPEAT_MODE" all receive the new mode, and
     * a toast is shown only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Set repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty messages show nothing; the toast object is created once and reused.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Started for a paused player on this playlist; each tick toggles the time view.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stops only once the time view exists, then leaves the time visible in case a tick had
        // hidden it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * External storage must be mounted, the index valid and the item present. Live streams are
     * refused for every type, and ringtones are refused on devices without a phone radio.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The set-as service receives the item, the asset folder and the ringtone
                        // type; its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.almedor.mboso_tamu.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almedor.mboso_tamu.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.almedor.mboso_tamu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsAndSetAs(final int mode, final int index) {
        // Raise a dialog that leads the user to the system's write settings screen.
        pendingRequestCode = mode;
        // Mode and index are stored before the dialog so they survive the trip to the settings
        // screen; any answer other than OK clears them.
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.almedor.mboso_tamu"));
                                // The result comes back to onActivityResult under request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestStorageAndSetAs(final int mode, final int index) {
        // Check the storage permission; if not granted, ask the user to grant it.
        pendingRequestCode = mode;
        // The pending values are set for the permission path and cleared again below once the
        // action has run directly.
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog is shown first and OK
            // requests the permission; otherwise the permission is requested at once. In both
            // cases the request code is the mode, which onRequestPermissionsResult maps back to a
            // ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio481761.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mode);
            return;
        }
        // With the permission already granted the action runs now; modes other than 1 to 3 do
        // nothing.
        switch (mode) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only a phone type of NONE
        // returns false.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so it always counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Without the menu item yet, the request is remembered in refreshPending and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item when it exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

}
