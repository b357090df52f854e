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
import android.content.res.AssetManager;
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
 * The three interfaces let AudioListAdapter rows report taps and build their context menus here,
 * and let the transport buttons registered in onCreate share one onClick.
 */
public class Audio481763 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean flag = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing this activity and the "material" key.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Registered in onStart for the cache service's LOADED broadcast; each broadcast runs a new
     * cache pass so row states reflect the records just loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Handles the audio service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts; it is registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service holds a playlist matching this screen's,
            // so playback started from another screen never moves this seek bar, title or buttons.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.almedor.mboso_tamu.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.almedor.mboso_tamu.extra.STATE");
                // The extra must hold the exact name of a State constant: Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared: the title is taken from the service, the
                    // pause button shown, any pause blink stopped, and the position shown as 0:00
                    // before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Once playing, updateSeekBarAndTitle sets the bar's max to the duration
                        // and starts the once-a-second progressUpdater polling.
                        updateSeekBarAndTitle();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink on the elapsed time; stopBlinking stops it
                        // again on Preparing, Playing or Stopped.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast arriving before
                    // updateSeekBarAndTitle runs again looks the view up anew here.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked rather than reset, but a no_track text already on
                        // screen is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Any state change redraws every row so row indicators follow the new state.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.almedor.mboso_tamu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions share the units of getDuration, which updateSeekBarAndTitle uses
                    // as the bar's max, so the value goes to setProgress unchanged.
                    int nPosition = intent.getIntExtra("com.almedor.mboso_tamu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nPosition);
                    setCurrentTimeText(TimeFormatter.format(nPosition));
                }
            } else if ("com.almedor.mboso_tamu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.almedor.mboso_tamu.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows no_track. A non-empty text is blanked when the
                // service is Stopped and the title shows something other than no_track, matching
                // the Stopped branch above; for example a late "Song A" broadcast after a stop
                // yields "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.State st = audioService.getState();
                    if (st == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.almedor.mboso_tamu.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.almedor.mboso_tamu.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.almedor.mboso_tamu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist url with the
     * files on disk and with the audio service's live state, returning whether anything changed so
     * onPostExecute can redraw the list. It reads and writes the activity's playlist and services
     * directly from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, as startCacheSync does; doInBackground dereferences it
         * at once.
         */
        Audio481763 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass, so a network change during a pass takes effect on the next
                // pass.
                boolean enable_cache_download = NetworkUtil.isCacheAvailable();
                boolean enable_download = NetworkUtil.canDownload();
                if (activity.audioService != null) {
                    // The current item counts only when the service is on this playlist; otherwise
                    // every isSameAs comparison below is made against AudioItem.empty().
                    boolean current_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem = current_playlist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int nCount = activity.playlist.size();
                    // Checking isCancelled on each row lets onStop's cancel end a long pass
                    // between rows.
                    for (int i = 0; i < nCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean current_track = item.isSameAs(audioItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A saved record is unmarked when caching is disabled or its file
                                // is gone, so rows do not claim a local copy that cannot be
                                // played.
                                if (cacheItem.saved) {
                                    boolean remove = !enable_cache_download ||
                                            !activity.isCacheFilePresent(cacheItem.fileName);
                                    if (remove) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cached = enable_cache_download &&
                                            activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the record fetched before any setSaved or
                                // setStatus call made in this iteration.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only when NetworkUtil allows
                                // downloads, and never for items that are not downloadable or are
                                // live streams; starting a download does not set changed.
                                if (enable_download && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean downloadable = item.isDownloadable();
                                    boolean isLive = item.type.isLiveStream();
                                    if (downloadable && !isLive) {
                                        activity.audioCacheService.downloadItem(item.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!current_playlist || !current_track) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is then rewritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left
                            // alone otherwise. This runs even when the url had no cache record.
                            if (current_playlist && current_track) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the saved and downloaded checks run; no
                    // downloads start and no play status is touched.
                    int nCount = activity.playlist.size();
                    for (int i = 0; i < nCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.saved) {
                                    boolean cache_exists = enable_cache_download &&
                                            activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!cache_exists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cached = enable_cache_download &&
                                            activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns only a boolean, so this cast holds.
            boolean changed = (Boolean) result;
            // A cancelled pass's result is ignored, so a pass cancelled by onStop never touches
            // the views.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.trackRecycler != null) {
                        RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the playlist manager service: a loaded or expanded playlist replaces
     * this screen's, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist plist;

            String action = intent.getAction();
            if ("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching this screen's old playlist, so a list playing from elsewhere is not
                // replaced by this block.
                boolean bUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The user's saved modes are read first and written onto the incoming playlist, so
                // its stored modes never override the preferences.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes the result through its static current playlist rather than
                // the broadcast; null leaves the screen unchanged.
                plist = Audio481763_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service's track index and player state are carried over before the
                    // adapter is pointed at the new list, so the highlighted row stays the playing
                    // one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a plain load saves here; the expand request asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (bUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The cache pass skips a screen without a playlist, so it runs again now that one is here.
                    if (cacheBound) {
                        startCacheSync();
                    }
                    // Rebuilds the seek bar for the new playlist and restarts the elapsed-time
                    // blink when the service is paused on it.
                    updateSeekBarAndTitle();
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so it is rebuilt from resources; the reply
                // is PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, without the save and the seek-bar
                // refresh.
                boolean bUpdateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                plist = Audio481763_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (bUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The cache pass skips a screen without a playlist, so it runs again now that one is here.
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
                // Runs whether or not a playlist arrived, ending the refresh spinner started by
                // expandPlaylist.
                hideRefreshSpinner();
            } else if ("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the shared PlaylistManager key, unlike the
                // Audio481763-prefixed actions; PlaylistStatus.valueOf throws on a name it does
                // not know.
                String st = intent.getStringExtra("com.almedor.mboso_tamu.PlaylistManager.extra.STATUS");
                if (st != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(st);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expansion error affects the screen; load and save errors are
                        // ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.mboso_tamu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.almedor.mboso_tamu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for one item. For example, title "T", album "A", year "Y" and no
     * artist give "T (A, Y)"; artist "R" with no album gives "T (R, Y)". The uri is appended after
     * a space when isRemote is true. An item with no title uses its uri alone, and a null
     * item passes an empty string into listening_to.
     */
    private String describeTrack(AudioItem item) {
        String playingString = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of album, artist or year is non-empty;
            // a title alone stays bare.
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            // A remote item's url follows the title text after one space.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }
            playingString = title;
        } else if (item != null) {
            if (item.url != null && item.url.length() > 0) {
                playingString = item.url;
            }
        }
        return getString(R.string.listening_to, playingString);
    }

    /**
     * Builds an empty playlist carrying this screen's asset path, load mode, current shuffle and
     * repeat modes and owner class, publishes it as the manager's current playlist, and asks the
     * manager to fill it from four resource arrays.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.almedor.mboso_tamu.Audio481763.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio481763_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio481763/playlist_913304_702461_481763";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist empty = expander.build();
        // The manager works on this static slot, so it must be set before startService.
        Audio481763_PlaylistManager.setCurrentPlaylist(empty);
        expandIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio481763_track_files);
        expandIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio481763_track_titles);
        expandIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio481763_track_descriptions);
        expandIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio481763_track_types);
        expandIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME", "Audio481763_playlist.json");
        expandIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Hidden again by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
        showRefreshSpinner();
    }

    /**
     * Creates the list adapter on first use, otherwise swaps its playlist, restores the saved
     * scroll row and then runs any pending autoplay. Called when a playlist is built in onCreate
     * or arrives by broadcast.
     */
    private void refreshAdapter() {
        if (trackRecycler == null) {
            return;
        }
        final int track_row_resource_id = R.layout.audio_list_row_audio481763;
        if (trackRecycler.getAdapter() == null) {
            trackRecycler.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, track_row_resource_id));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity's own preferences file, separate from getPrefs; "listIndex" is written by
        // saveListState, and an absent value scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scroll_position = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(scroll_position);
            }
        }

        if (playlist != null && audioService != null) {
            boolean bServicePlaylistDiff;
            // A track requested by the launch intent plays only if the service is stopped, or
            // paused on a different playlist; either way the request is cleared so it happens at
            // most once. Example: autoPlayTrack 2 while paused on this playlist leaves playback
            // paused and sets -1.
            if (autoPlayTrack >= 0) {
                bServicePlaylistDiff = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && bServicePlaylistDiff)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                bServicePlaylistDiff = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && bServicePlaylistDiff)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, returns before playFirstPending is touched.
                return;
            }
            playFirstPending = false;
        }
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Index matching below runs only when the service's playlist matches the new one.
                Playlist.checkConsistency();
                // When the service still holds the very playlist this screen had, no index search
                // is needed; only the player state is copied.
                if (!servicePlaylist.isEqual(playlist)) {
                    // A service on an unrelated playlist is left as it is: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the one playing. Otherwise
                    // the playing item is searched in the new list, first as an item and then by
                    // url; with no current item the index is -1.
                    int nIndex = servicePlaylist.getCurrentIndex();
                    if (nIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            nIndex = newPlaylist.indexOf(current);
                            if (nIndex == -1) {
                                nIndex = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            nIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(nIndex)) {
                        newPlaylist.setCurrentIndex(nIndex);
                    }
                }
                // Copied so saveListState and the rows see the service's state on the new object.
                newPlaylist.playerState = audioService.getState();
            }
            // retryCount restarts at 0 whenever the service gets a playlist, here and at every
            // other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False without a cache service or for a null or empty name; the name is turned into a full
     * path by the cache service before the File check.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Maps RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE to labels for messages;
     * any other type throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String soundTypeName(int nSoundType) {
        int nNameId;
        switch (nSoundType) {
            case RingtoneManager.TYPE_ALARM:
                nNameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nNameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + nSoundType);
        }
        return getString(nNameId);
    }

    /**
     * Makes nIndex current, then plays it through the service. The item is read from the adapter,
     * so an index the adapter cannot resolve, or an unset service, does nothing beyond moving the
     * playlist's index.
     */
    private void playTrackAt(int nIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(nIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackRecycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(nIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist each time, with retryCount reset and resume
                // turned off, so the PLAY intent's TRACK_INDEX refers to the list shown.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumable(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.almedor.mboso_tamu.extra.TRACK_INDEX", nIndex);
                startService(playIntent);
                // Dropping the cached view makes updateSeekBarAndTitle rewrite the title from the
                // service, since its condition tests trackTitleView == null.
                trackTitleView = null;
                // audioService stays set after a disconnect, so this branch can run while unbound;
                // it binds with the play intent and onServiceConnected then refreshes the
                // controls.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTitle();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a valid item, not a live stream, and for
     * ringtones a phone radio; each failure shows a toast and returns. On success
     * SetRingtoneService gets the item, the playlist's asset folder and the RingtoneManager type.
     */
    private void setAsSound(int nTrack, int nType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(nTrack)) {
                    item = playlist.getItem(nTrack);
                }
                if (item != null) {
                    boolean is_live_stream = item.type.isLiveStream();
                    if (is_live_stream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(nType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && nType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.almedor.mboso_tamu.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.almedor.mboso_tamu.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    setRingtoneIntent.putExtra("com.almedor.mboso_tamu.SetRingtoneService.RINGTONE_TYPE", nType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(nType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * nType is the context-menu group code (1 ringtone, 2 notification, 3 alarm) and doubles as
     * the permission request code, so onRequestPermissionsResult can pick the type back. The
     * pending fields are stored first because the grant arrives later.
     */
    private void requestStorageForRingtone(int nType, int nTrack) {
        pendingRingtoneType = nType;
        pendingTrackIndex = nTrack;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the user's OK; Cancel, any other
            // button or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio481763.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, ok_listener, cancel_listener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, nType);
            }
        } else {
            // Already granted: the code becomes its RingtoneManager type at once and the pending
            // request is cleared; a code other than 1 to 3 does nothing.
            switch (nType) {
                case 1:
                    setAsSound(nTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(nTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(nTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system screen for this package
     * with request code 50; onActivityResult then rechecks and continues to
     * requestStorageForRingtone with the pending values stored here.
     */
    private void requestWriteSettingsPermission(final int nType, int nTrack) {
        pendingRingtoneType = nType;
        pendingTrackIndex = nTrack;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent write_settings_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        write_settings_intent.setData(Uri.parse("package:com.almedor.mboso_tamu"));
                        startActivityForResult(write_settings_intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, ok_listener, cancel_listener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id; back or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok_listener, DialogInterface.OnCancelListener cancel_listener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok_listener)
                .setNegativeButton(android.R.string.cancel, ok_listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }

    /**
     * Publishes this playlist as the manager's current playlist before starting the SAVE action,
     * since the manager reads it from there; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.almedor.mboso_tamu.Audio481763.PlaylistManager.action.SAVE", null, Audio481763.this,
                Audio481763_PlaylistManager.class);
        saveIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME", "Audio481763_playlist.json");
        Audio481763_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service and the playlist, retints the indicator and stores the name
     * under REPEAT_MODE with commit, which writes synchronously; getRepeatMode reads it back. A
     * null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode eRepeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(eRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = eRepeat;
        }
        updateRepeatIndicator(eRepeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", eRepeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists. In SHUFFLE this playlist is reshuffled, and the service's
     * playlist only if its order then differs from ours, so when onServiceConnected has made them
     * the same object it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode eShuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = eShuffle;
            if (eShuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }
        if (plist != null) {
            plist.shuffleMode = eShuffle;
            if (eShuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !plist.hasSameOrder(playlist)) {
                    plist.shuffle();
                }
            }
        }
        updateShuffleIndicator(eShuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", eShuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode reset the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode eShuffle) {
        ImageButton ivShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            switch (eShuffle) {
                case SEQUENTIAL:
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    ivShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon with the
     * active tint, and OFF shows the same icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode eRepeat) {
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            switch (eRepeat) {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * milli is sent as MAX_AGE_MILLISECS: normally one day, and onCreate passes 0 while
     * track info is being restored. The reply comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistAfter(long milli) {
        Intent loadIntent = new Intent("com.almedor.mboso_tamu.Audio481763.PlaylistManager.action.LOAD", null, Audio481763.this,
                Audio481763_PlaylistManager.class);
        loadIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME", "Audio481763_playlist.json");
        loadIntent.putExtra("com.almedor.mboso_tamu.PlaylistManager.extra.MAX_AGE_MILLISECS", milli);
        startService(loadIntent);
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, apart from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almedor.mboso_tamu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences available the default name OFF means valueOf always yields a mode, so the
     * playlist and service fallbacks apply only when getPrefs returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat_name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat_mode = Playlist.RepeatMode.valueOf(repeat_name);
        }
        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    /**
     * Same as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat_name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle_mode = Playlist.ShuffleMode.valueOf(repeat_name);
        }
        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its player state name and current index. refreshAdapter scrolls back to "listIndex".
     */
    private void saveListState() {
        if (trackLayoutManager != null) {
            int scroll_position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (scroll_position == RecyclerView.NO_POSITION) {
                scroll_position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", scroll_position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused, so rapid messages replace its text instead of queueing behind each
     * other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches ours; most UI updates
     * depend on it.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible for each button found; a playing flag counts only
     * while the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean bIsPlaying) {
        boolean bPlaying = bIsPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API 23 (M) there is no runtime check, so it returns true there.
     */
    private boolean canWriteSettings() {
        boolean bCantWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bCantWrite = !Settings.System.canWrite(this);
        }
        return (!bCantWrite);
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean bHasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            bHasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return bHasPhoneService;
    }

    /**
     * Before the options menu exists refreshMenuItem is null, so progressWhenReady records the
     * request and onCreateOptionsMenu expands the item later; the flag is also saved across
     * recreation.
     */
    private void showRefreshSpinner() {
        boolean progress_when_ready = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress_when_ready = false;
        }
        progressWhenReady = progress_when_ready;
    }

    /**
     * Clears progressWhenReady too, so a later menu creation does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service. With the service on this playlist the bar is
     * enabled and filled from the prepared player; otherwise everything resets to 0:00 and
     * no_track. The seek bar is looked up on each call because onStop drops it.
     */
    private void updateSeekBarAndTitle() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already on screen, such as an error message, is kept; it is
                    // rewritten only when no view is cached, nothing is recorded, or no_track is
                    // shown.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int nSeekPos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar and text show zero.
                    if (nSeekPos != -1) {
                        seekBar.setProgress(nSeekPos);
                        setCurrentTimeText(TimeFormatter.format(nSeekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int nTotalTime = audioService.getDuration();
                    if (nTotalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(nTotalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater reposts itself each second while playing, so posting it here
                    // starts the polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // setProgress calls from code report fromUser false, so only the user's drags
                // seek, and only while the service is on this playlist; the time text follows the
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so none keeps a playing indicator.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looked up once and kept; onStop does not drop this view.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until currentTimeView has been found; the text is made visible because the
     * blinker may have left it INVISIBLE.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int nWhichItem) {
        if (nWhichItem >= 0) {
            playTrackAt(nWhichItem);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids choose the action and item ids carry the row position, which onContextItemSelected
     * reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for
     * an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasPhoneService()) {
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
     * Texts shown by track-info dialog 2; they are saved in onSaveInstanceState and restored in
     * onCreate.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; set by context group 6 and cleared when the fetch ends or
     * is cancelled. Saved as a Parcelable and restored in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream url whose fetch failed with code -3 or -1; isDifferentFromLastHtml
     * skips fetching it again. volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be shown; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's text, saved and restored across recreation and reset to 0 for
     * each new track.
     */
    int trackInfoScrollY;

    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;

    private Playlist playlist;

    /**
     * -1 until onCreate resolves the app name resource.
     */
    int appNameResId = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 in both means no ringtone request is waiting on a permission or the settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColors replaces both from the theme or the toolbar color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    private AudioService audioService;
    /**
     * audioServiceBound is set on connection; audioServiceBinding marks a bindService call in
     * flight so onStart does not bind twice. onStop clears both when it unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheServiceRef;
    private boolean cacheBound;

    private MenuItem refreshMenuItem;
    private String statusText;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean playFirstPending;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configurationChanging;

    /**
     * Switches for context-menu entries; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick to alternate the elapsed time's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row from the launch intent's AutoPlayTrack extra, -1 when none; cleared once played.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connection the service is taken from the binder, the controls refreshed, and the two
     * playlists reconciled before any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            updateSeekBarAndTitle();

            // Restores the paused blink for a service paused on this playlist.
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumable(false);
                } else {
                    // A matching service playlist replaces ours as the same object, so index and
                    // state changes by either side are seen by both, and the adapter is switched
                    // to it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumable(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Unlike refreshAdapter, the requested track plays here without checking the
                // service state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            audioServiceBound = false;
        }
    };

    /** The cache pass; run when the cache service connects, its file has loaded, or the playlist arrives. */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * On connection the cache service is given its current file name and asked to load this
     * screen's cache file, before the first pass starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio481763_cache.dat");
            // The cache pass needs the cache service, so it starts here; onStop cancels it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // audioCacheService keeps its last value; only the bound flag and cacheServiceRef are
            // cleared.
            cacheServiceRef = null;
        }
    };

    /**
     * Each tick flips the elapsed time's visibility: with blinkVisible false the text hides and
     * the flag becomes true, so the next tick shows it. Started when paused, stopped by
     * stopBlinking.
     */
    private RepeatingTask progressBlinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the bar and text, and reposts itself one second later
     * only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int nSeekPos = audioService.getCurrentPosition();
                    if (nSeekPos != -1) {
                        seekBar.setProgress(nSeekPos);
                        setCurrentTimeText(TimeFormatter.format(nSeekPos));
                    } else {
                        seekBar.setProgress(nSeekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////
    //   ACTIVITY ENTRY POINTS   ///
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Null views are ignored; the view id picks the control.
        if (v != null) {
            int nID = v.getId();
            // Play hands this playlist to the service and starts PLAY at the current index, or 0
            // without a playlist, with player type 0.
            if (nID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent play_intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    play_intent.putExtra("com.almedor.mboso_tamu.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    play_intent.putExtra("com.almedor.mboso_tamu.extra.PLAYER_TYPE", 0);
                    startService(play_intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (nID == R.id.pause) {
                if (audioService != null) {
                    Intent pause_intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pause_intent);
                }
            } else if (nID == R.id.stop) {
                if (audioService != null) {
                    Intent stop_intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop_intent);
                }
            } else if (nID == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingOurPlaylist()) {
                    Intent prev_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev_intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (nID == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent next_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next_intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (nID == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the stored mode rather than the
                // playlist's.
                Playlist.ShuffleMode eMode = getShuffleMode();
                if (eMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (nID == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode eMode = getRepeatMode();
                switch (eMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then either starts an asynchronous load
     * of the playlist or builds it from resources at once; if the manager is already busy, the
     * result comes later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481763_activity_title);

        final int music_controls_layout_id = R.layout.music_controls;
        ViewStub music_controls_panel = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls_panel != null) {
            music_controls_panel.setLayoutResource(music_controls_layout_id);
            // NO_ID keeps the id of the inflated layout's root, which onToolbarSwatchReady looks
            // up as R.id.music_controls.
            music_controls_panel.setInflatedId(View.NO_ID);
            View view_root = music_controls_panel.inflate();
            if (view_root == null) {
                music_controls_panel.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        // -1 marks appNameResId as not yet set.
        if (appNameResId == -1) {
            appNameResId = AppNameHelper.getResId(this);
        }

        boolean pendingItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // pendingItem is true when a track-info fetch was in progress at save time.
            pendingItem = (gettingTrackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; refreshAdapter or onServiceConnected plays the row once
            // both playlist and service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstPending = false;

        // When the manager is idle the playlist is loaded or built here; when it is already
        // loading or expanding, its reply arrives through PlaylistManagerReceiver.
        if (!Audio481763_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481763_track_types,
                    R.array.Audio481763_track_files);
            // An expandable playlist is loaded from its saved file, which also enables the refresh
            // action.
            if (playlistExpandable) {
                long thresh;
                needRefreshAction = true;
                if (!showingTrackInfo && !pendingItem) {
                    thresh = DateUtils.DAY_IN_MILLIS;
                } else {
                    thresh = 0L;
                }
                loadPlaylistAfter(thresh);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, so no
                // refresh action is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio481763/playlist_913304_702461_481763";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio481763_track_files,
                        R.array.Audio481763_track_titles, R.array.Audio481763_track_descriptions,
                        R.array.Audio481763_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481763_track_types,
                        R.array.Audio481763_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Keeps the spinner up while an expansion begun before recreation is still running.
            if (Audio481763_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad_container_view = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, ad_container_view);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with its icon; with showShareAction false it is
        // removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad_container_view = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, ad_container_view);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill
        // it, and both closing paths clear showingTrackInfo.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            // Dialog 3 is an indeterminate progress dialog shown while info is fetched; cancelling
            // it stops the fetch.
            ProgressDialog pdlg = new ProgressDialog(this);
            pdlg.setMessage(getString(R.string.getting_track_info));
            pdlg.setIndeterminate(true);
            pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // removeDialog discards this instance so the next request builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return pdlg;
        }

        return super.onCreateDialog(id);
    }

    /**
     * False for null, so a null url counts as already known bad. Example: lastBadHtml "u1" and url
     * "u1" give false; url "u2" gives true.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * For dialog 2, each detail row is hidden when its text is null or empty. For dialog 3, the
     * fetch is started here and ends in showTrackInfo or in the callbacks below.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only when showingTrackInfo is set, which each fetch path does before
            // showDialog(2).
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the dialog lays out the
                            // new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Captured in a local so the callbacks keep the item after gettingTrackInfoItem is
            // cleared.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams are fetched with HtmlFetchTask only when isDifferentFromLastHtml is
                // true for the uri; otherwise the dialog opens with no metadata.
                boolean is_live_stream = item.type.isLiveStream();
                if (is_live_stream) {
                    if (isDifferentFromLastHtml(item.url)) {
                        final HtmlFetchTask.LoadCallback htmlCallback = new HtmlFetchTask.LoadCallback() {
                            @Override
                            public final void onLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String url, int nErrorCode) {
                                // Only codes -3 and -1 keep the url as the last bad one.
                                if (nErrorCode == -3 || nErrorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(htmlCallback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.url);
                    } else {
                        // A known bad url opens the dialog with the title and description only.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                closeTrackInfoWebView();
                                finishTrackInfoFetch();
                                trackTitle = item.title;
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                                trackShoutcast = "";
                                trackDescription = item.description;
                                setClearTrackInfoMenuText();
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                } else {
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            closeTrackInfoWebView();
                            trackTitle = item.title;
                            // A null info still opens the dialog, with artist, album and year
                            // blanked.
                            if (info != null) {
                                trackArtist = info.artist;
                                trackAlbum = info.album;
                                trackYear = info.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            setClearTrackInfoMenuText();
                            showingTrackInfo = true;
                            finishTrackInfoFetch();
                            showDialog(2);
                        }
                    };
                    // Asset tracks are read from the app's assets: the url is prefixed with the
                    // playlist's asset folder when one is set, so folder "music" and url "a.mp3"
                    // open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String track_file = item.url;
                            String audio_folder = playlist != null ? playlist.assetFolder : null;
                            if (audio_folder != null && !"".equals(audio_folder)) {
                                track_file = audio_folder + "/" + track_file;
                            }
                            AssetManager asset_manager = getAssets();
                            AssetFileDescriptor fd = asset_manager.openFd(track_file);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio481763.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are fetched by url.
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(trackInfoCallback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.url);
                    }
                }
            } else {
                // Without an item nothing can be fetched; the dialog is removed from a posted
                // runnable, after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends the live-stream fetch and, on the handler, fills the dialog fields from the result. A
     * non-empty song title is appended to the item title after a blank line; the status block
     * lists online state, listeners, peak, maximum and bitrate one per line. A null or empty
     * result shows only title and description.
     */
    private void showTrackInfo(AudioItem item, LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (result != null && result != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + separator +
                                    separator + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Ends a track-info fetch: the task and the pending item are dropped.
     */
    void finishTrackInfoFetch() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Removes dialog 2 so it is rebuilt for the new track, scrolled to the top.
     */
    void closeTrackInfoWebView() {
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu so its texts match the track info now shown.
     */
    void setClearTrackInfoMenuText() {
        invalidateOptionsMenu();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481763_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is ignored; the permission is rechecked, and only if granted does a pending
     * request move on to the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean bWriteSettingsOK = canWriteSettings();
            if (!bWriteSettingsOK) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the group codes from requestStorageForRingtone; a grant sets the
     * matching sound for the pending track. Every result, granted or not and for any code, clears
     * the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels any track-info fetch and drops the service reference so later callbacks find no
     * service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        // The blinking of a paused track would go on holding this activity.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion so the rebuilt list can return to
                // it.
                saveListState();
                expandPlaylist();
                bHandled = true;
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;

            // Shuffle items leave bHandled false, so after the mode change the item also goes to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items do nothing without a playlist and then go to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop_intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop_intent);
                }
                bHandled = true;
                break;

            // Share text, in order of preference: the service's now-playing text when prepared,
            // plus the url of a remote item; else describeTrack of the current row; else a
            // listening_to text with the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += audioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    String appName = AppNameHelper.getName(this, appNameResId);
                    msg = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                bHandled = true;
                break;
        }

        if (!bHandled) {
            bHandled = super.onOptionsItemSelected(item);
            if (bHandled) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode eRepeat = getRepeatMode();
                int nCheckedId = R.id.repeat_mode_off;
                switch (eRepeat) {
                    case ONE_TRACK:
                        nCheckedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        nCheckedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(nCheckedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu; -1 is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int nTrack = item.getItemId();
        if (nTrack == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids pick the action; 1 to 4 and 6 are the ones onCreateItemContextMenu adds.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is asked for first, then storage, and each step may
                    // finish later through its own result callback.
                    boolean bWriteSettingsOK = canWriteSettings();
                    if (!bWriteSettingsOK) {
                        requestWriteSettingsPermission(1, nTrack);
                    } else {
                        requestStorageForRingtone(1, nTrack);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    boolean bWriteSettingsOK = canWriteSettings();
                    if (!bWriteSettingsOK) {
                        requestWriteSettingsPermission(2, nTrack);
                    } else {
                        requestStorageForRingtone(2, nTrack);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    boolean bWriteSettingsOK = canWriteSettings();
                    if (!bWriteSettingsOK) {
                        requestWriteSettingsPermission(3, nTrack);
                    } else {
                        requestStorageForRingtone(3, nTrack);
                    }
                }
                break;

            // Shares describeTrack of the chosen row.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(nTrack);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            if (msg.length() == 0) {
                                String appName = AppNameHelper.getName(this, appNameResId);
                                msg = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Group 11 downloads and then plays, 12 only downloads; live streams and items that
            // are not downloadable are ignored.
            case 11:
            case 12: {
                if (this.playlist != null) {
                    boolean bEnqueue = (item.getGroupId() == 11);
                    AudioItem audioItem = this.playlist.getItem(nTrack);
                    if (audioItem != null) {
                        boolean downloadable = audioItem.isDownloadable();
                        boolean isLive = audioItem.type.isLiveStream();
                        if (downloadable && !isLive) {
                            Intent download_intent = null;
                            if (bEnqueue) {
                                // Request codes from PendingIdGenerator.next keep each
                                // PendingIntent distinct, since with flags 0 an equal intent under
                                // the same code would return the existing one.
                                int playPI_request_code = PendingIdGenerator.next();
                                String title = audioItem.title;
                                // The PLAY intent carries the row, player type 0, playlist id, the
                                // manager's action prefix, the title and a PendingIntent that
                                // reloads this screen's playlist, so the audio service can start
                                // the track once the download finishes.
                                Intent play_intent = new Intent("com.almedor.mboso_tamu.audio.action.PLAY", null,
                                        this, AudioService.class);
                                play_intent.putExtra("com.almedor.mboso_tamu.extra.TRACK_INDEX", nTrack);
                                play_intent.putExtra("com.almedor.mboso_tamu.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    play_intent.putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_ID", playlist.id);
                                }
                                play_intent.putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio481763_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    play_intent.putExtra("com.almedor.mboso_tamu.extra.TITLE", title);
                                }
                                Intent load_intent = Audio481763_PlaylistManager.createLoadIntent(this,
                                        "Audio481763_playlist.json");
                                play_intent.putExtra("com.almedor.mboso_tamu.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, PendingIdGenerator.next(), load_intent, 0));
                                PendingIntent playPI = PendingIntent.getService(this, playPI_request_code, play_intent, 0);
                                if (playPI != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD start intent carries the same url and autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true, playPI);
                                    } else {
                                        download_intent = new Intent("com.almedor.mboso_tamu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download_intent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", audioItem.url);
                                        download_intent.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", true);
                                        download_intent.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY_INTENT", playPI);
                                        startService(download_intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            } else {
                                // Download only: the bound service queues the item, or a DOWNLOAD
                                // intent with AUTOPLAY false is sent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.url);
                                    return true;
                                }
                                download_intent = new Intent("com.almedor.mboso_tamu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download_intent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", audioItem.url);
                                download_intent.putExtra("com.almedor.mboso_tamu.extra.AUTOPLAY", false);
                                startService(download_intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Cancels a download; nothing happens without a bound cache service.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(nTrack);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }

            // Deletes the cached copy, through the bound service or a DELETE start intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(nTrack);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                            return true;
                        }
                        Intent delete_intent = new Intent("com.almedor.mboso_tamu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        delete_intent.putExtra("com.almedor.mboso_tamu.extra.FROM_URI", audioItem.url);
                        startService(delete_intent);
                        return true;
                    }
                }
                break;
            }

            // Resets the saved position to 0. For the row the service is on it also seeks to 0;
            // otherwise only the cache progress is reset, which needs the cache service. Rows are
            // redrawn when something changed.
            case 18: {
                boolean current_track = false;
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    current_track = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(nTrack);
                    if (current_track) {
                        audioService.retryCount = 0;
                        audioService.setResumable(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(nTrack), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(nTrack), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Stores the item and shows dialog 3; onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(nTrack);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrackAt(nTrack);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the service's playlist.
            case 16: {
                boolean current_track = false;
                if (audioService != null && playlist != null) {
                    current_track = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(nTrack);
                    if (current_track) {
                        audioService.retryCount = 0;
                        audioService.setResumable(false);
                        Intent pause_intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pause_intent);
                        return true;
                    }
                }
                break;
            }

            case 17: {
                boolean current_track = false;
                if (audioService != null && playlist != null) {
                    current_track = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(nTrack);
                    if (current_track) {
                        audioService.retryCount = 0;
                        audioService.setResumable(false);
                        Intent stop_intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stop_intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Any group listed above reports handled, even when nothing was done.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row, state and index each time the screen leaves the foreground.
        saveListState();
        configurationChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status re-runs the
        // expansion, a SAVED status reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlist_status = Audio481763_PlaylistManager.getStatus(this);
            if (playlist_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlist_status == PlaylistStatus.SAVED) {
                loadPlaylistAfter(DateUtils.DAY_IN_MILLIS);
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
        // Marks the stop that follows as part of a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live dialog only while
     * it is showing; otherwise the stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // The audio service is bound with the START action unless already bound or a bind is in
        // flight; the cache service is bound unless already bound.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.almedor.mboso_tamu.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.almedor.mboso_tamu.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once, guarded by its null field; onStop
        // unregisters and clears them, so broadcasts sent while stopped are not received.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.broadcast.STATE_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.POSITION_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.TRACK_CHANGED");
            filter.addAction("com.almedor.mboso_tamu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almedor.mboso_tamu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almedor.mboso_tamu.Audio481763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Puts the controls in step with whatever the service is doing before any broadcast
        // arrives.
        updateSeekBarAndTitle();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio481763_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancels the cache pass so it stops between rows and its result is ignored.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on next use, since setTrackTitle and
        // updateSeekBarAndTitle find them when null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
        // -1 means no background color; otherwise the music panel takes it.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout music_controls_panel = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls_panel != null) {
                music_controls_panel.setBackgroundColor(this.toolbarColor);
            }
        }
        // The toolbarColor parameter, not the field, goes to applyThemeColors.
        applyThemeColors(toolbarColor);
    }

    /**
     * Picks activeColor from the given color or, for -1, the toolbar theme's primary color;
     * inactiveColor is the theme's secondary color computed with activeColor, or equal to
     * activeColor when the theme attribute resolves to 0. Example: -1 with no toolbar theme keeps
     * the previous activeColor and sets inactive to it.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme_id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                toolbarColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.wrapTheme(this, theme_id));
                activeColor = toolbarColor;
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int theme_id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.wrapTheme(this, theme_id), activeColor);
        }
        // Playback controls, title and times use the active tint.
        ImageView play_image = (ImageView) findViewById(R.id.play);
        if (play_image != null) {
            play_image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_image = (ImageView) findViewById(R.id.pause);
        if (pause_image != null) {
            pause_image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title_view = (TextView) findViewById(R.id.track_title);
        if (track_title_view != null) {
            track_title_view.setTextColor(activeColor);
        }
        TextView current_time_view = (TextView) findViewById(R.id.time_current);
        if (current_time_view != null) {
            current_time_view.setTextColor(activeColor);
        }
        ImageView prev_image = (ImageView) findViewById(R.id.prev);
        if (prev_image != null) {
            prev_image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next_image = (ImageView) findViewById(R.id.next);
        if (next_image != null) {
            next_image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode.
        ImageView shuffle_image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle_image != null) {
            shuffle_image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat_image = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_image != null) {
            repeat_image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total_time_view = (TextView) findViewById(R.id.time_total);
        if (total_time_view != null) {
            total_time_view.setTextColor(activeColor);
        }
    }
}
