/*
 * Runs playback as a started and bound service. PLAY, PAUSE, STOP, PREVIOUS and NEXT arrive
 * through onStartCommand, prepare builds a fresh MediaPlayer per track, and the player and
 * audio-focus callbacks move the State. Each state change is copied to the playlist and broadcast,
 * and during playback a RepeatingTask broadcasts the position. When PLAY names a playlist not yet
 * held, the service fires its load intent and waits until a playlist manager hands the result to
 * the static callbacks, which reach the running instance on the main thread. stop() ends playback
 * and the started service.
 */
package com.almedor.mboso_tamu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist with MediaPlayer: an asset from the playlist's asset
 * folder, a downloaded copy from the cache, else the item's URL. Screens send it the actions
 * below and read it through LocalBinder; it reports through local broadcasts
 * (com.almedor.mboso_tamu.broadcast.*) and shows a notification while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /** Player states; the names are sent in STATE_CHANGED broadcasts. */
    enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.almedor.mboso_tamu.audio.action.";
    private static final String EXTRA = "com.almedor.mboso_tamu.extra.";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Every startForeground call reuses this id, so a new track updates one notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Example: a remote track that fails four times in a row is prepared once plus three retries,
     * then reported as ERROR.
     */
    private static final int MAX_RETRIES = 3;

    // The running service, for the playlist managers' static callbacks. Main thread only.
    private static AudioService instance;

    /** Errors in a row on the current remote item; it is prepared again up to MAX_RETRIES times. */
    int retryCount;
    // Play again when the audio focus comes back after a short loss paused the track.
    private boolean resumable;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText;
    // Download and play: the awaited playlist, its load intent and the track to play then.
    private String awaitedPlaylistId;
    private PendingIntent awaitedLoad;
    private int awaitedIndex;
    private AudioManager audioManager;
    /**
     * Broadcasts the position repeatedly from start() until pause, stop or a new prepare; it sends
     * -1 while the player is not prepared.
     */
    private final RepeatingTask positionTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            sendPosition(getCurrentPosition());
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // Read by handOver to reach this service from static callbacks; onDestroy clears it only
        // while it still points here.
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // From Android 8.0 (O) a notification needs a channel; IMPORTANCE_LOW keeps the ongoing
        // notification silent, and creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands this service to LocalBinder for the binding screens; a new binder is made per
        // bind.
        return new LocalBinder<>(this);
    }

    /**
     * START only creates the service (it is bound with it). PLAY carrying PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT for a playlist other than this one first has that playlist loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: the service holds playlist "a" and PLAY arrives for "b" with a load intent,
            // so the index is parked and the load fired; PLAY for "a", or without a load intent,
            // plays at once in the current playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                awaitedLoad = loadIntent;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent ends the wait, so a later handover of that playlist
                    // is ignored.
                    awaitedPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // An explicit pause clears resumable, so regaining focus does not restart a track the
            // user paused.
            resumable = false;
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and next return false when there is nowhere to go, and the player is then
            // left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // If the process is killed, the system does not restart the service until another command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        positionTask.stop();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // Clearing only when instance is this one keeps a newer instance reachable if it already
        // took the field.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Called by a playlist manager's worker thread with the playlist it loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by a playlist manager's worker thread with the playlist it expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // Plays the awaited track once the awaited playlist arrives (download and play).
    private static void handOver(final Playlist received) {
        // Playlist managers call from worker threads, and posting to the main looper keeps every
        // service field on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the awaited playlist is taken; any other playlist, or one arriving after
                // the wait ended, is ignored.
                if (service != null && received != null && received.id != null
                        && received.id.equals(service.awaitedPlaylistId)) {
                    // Example: awaiting index 5 when the loaded list has 3 tracks sends the load
                    // intent once more and clears it. A second short list then leaves the wait
                    // open without loading again, and a later list with that index still plays.
                    if (received.isValidIndex(service.awaitedIndex)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(received);
                        service.play(service.awaitedIndex);
                    } else if (service.awaitedLoad != null) {
                        // A list without the awaited track: load once more.
                        try {
                            service.awaitedLoad.send();
                        } catch (PendingIntent.CanceledException e) {
                            service.awaitedPlaylistId = null;
                        }
                        service.awaitedLoad = null;
                    }
                }
            }
        });
    }

    /** Plays a track; -1 (none current) means the first. The track already on resumes or goes on. */
    private void play(int index) {
        // Example: -1 becomes 0, the first track; when getItem gives null nothing happens and the
        // current index is left as it was.
        index = Math.max(index, 0);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index becomes current before the check, so the list's highlight follows the request
        // even when the same track simply goes on.
        playlist.setCurrentIndex(index);
        // areSame compares url, title and type, so the same track reached through another list or
        // position is not restarted.
        if (state != State.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                start();
            }
            // The list may be another screen's now: the notification opens its owner.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        // A newly chosen track gets a fresh retry budget; onError calls prepare directly so its
        // count keeps going.
        retryCount = 0;
        prepare(playlist.getCurrentItem());
    }

    private void prepare(AudioItem item) {
        // The old player is released before a new one is made, so only one MediaPlayer exists, and
        // prepared stays false until onPrepared.
        releasePlayer();
        positionTask.stop();
        currentItem = item;
        nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.url;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // prepareAsync returns at once, and onPrepared or onError follow later through the
            // listeners set above.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setting the source failed straight away (missing asset, bad path or URL), so the
            // error is reported without retries.
            fail();
            return;
        }
        // The foreground notification starts while the track is still preparing, so the service is
        // already in the foreground while a stream buffers.
        setState(State.Preparing);
        send(event("TRACK_CHANGED"));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Looked up for every item, though assets ignore it; a download counts only while its file
        // exists, and streaming is reset for each new source.
        String download = AudioCacheMap.findDownload(item.url);
        streaming = false;
        if (item.isAsset()) {
            // Example: assetFolder "music" and url "a.mp3" open music/a.mp3 from the app's assets.
            AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.url);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed in every case, also when setDataSource throws; the
                // player does not need it once that call returns.
                afd.close();
            }
        } else if (download != null) {
            player.setDataSource(download);
        } else {
            player.setDataSource(item.url);
            // Only a remote URL counts as streaming; a local path played directly does not.
            streaming = item.isRemote();
        }
    }

    private void start() {
        // Focus is requested on every start, including a resume after a pause.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
        positionTask.start();
    }

    private void pause() {
        // In any other state nothing happens, so PAUSE while Preparing still lets the track start
        // once prepared.
        if (state == State.Playing) {
            player.pause();
            positionTask.stop();
            setState(State.Paused);
        }
    }

    private void stop() {
        positionTask.stop();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // stopForeground(true) removes the notification, and stopSelf ends the started state,
        // though the service lives on while screens stay bound.
        stopForeground(true);
        setState(State.Stopped);
        stopSelf();
    }

    // Stops, then reports the error (the screens show it as the title).
    private void fail() {
        // The message is built before stop(), while nowPlayingText still names the failed track;
        // the Stopped broadcast goes out before ERROR.
        String message = getString(R.string.unable_to_play, nowPlayingText);
        stop();
        send(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even without a player, so getDuration and getCurrentPosition give -1
        // and seekTo is ignored until the next onPrepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        start();
    }

    /** Moves on by the playlist's repeat and shuffle modes; stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next decides with AdvanceReason.TRACK_ENDED so repeat and shuffle apply; false means the
        // list ended and the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only remote items retry, since a network failure can pass while a bad local file or
        // asset will fail again. Returning true marks the error as handled, so MediaPlayer does
        // not also call onCompletion.
        if (currentItem.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem);
        } else {
            fail();
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // After a transient loss focus resumes the track; after a permanent loss or a user
            // pause resumable is false and the track stays paused.
            if (resumable && state == State.Paused) {
                start();
            }
        } else if (state == State.Playing) {
            pause();
            // AUDIOFOCUS_LOSS is permanent and allows no resume, while transient losses, including
            // can-duck, pause and allow a resume on gain.
            resumable = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the state too, so code reading the playlist sees it without the
            // broadcast.
            playlist.playerState = newState;
        }
        // The player type is always PlayerMode.STREAM sent as its ordinal, so receivers compare it
        // with ordinal().
        send(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerMode.STREAM.ordinal()));
    }

    private void sendPosition(int ms) {
        send(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
    }

    private Intent event(String name) {
        // An intent matches a filter only if the filter lists all of its categories, so receivers
        // must include CATEGORY_DEFAULT.
        return new Intent("com.almedor.mboso_tamu.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Opens the playlist's screen (else the launcher screen), marked as coming from here.
    private Notification buildNotification() {
        Intent open = null;
        String owner = playlist != null ? playlist.ownerClassName : null;
        if (owner != null) {
            try {
                // ownerClassName holds a class name string, and resolving it by reflection lets
                // any screen own the playlist.
                open = new Intent(this, Class.forName(owner));
            } catch (ClassNotFoundException e) {
                // The launcher screen opens instead.
            }
        }
        if (open == null) {
            // getLaunchIntentForPackage can return null, and the notification then has no tap
            // action.
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each rebuild
            // replaces its target screen and extras; FLAG_IMMUTABLE exists from API 23 (M).
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    State getState() {
        return state;
    }

    /** The item the player is on (kept after a stop); null before anything played. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    /** True when the item plays from its remote URL, not an asset or a downloaded copy. */
    boolean isStreaming() {
        return streaming;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /** Milliseconds; -1 when unknown. */
    int getDuration() {
        // prepared is true only after onPrepared and until release, so -1 also covers the stopped
        // and preparing states.
        return prepared ? player.getDuration() : -1;
    }

    /** Milliseconds; -1 when unknown. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current track's title (its URL when untitled); null before anything played. */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // The new position is broadcast at once rather than waiting for the next periodic
            // update.
            sendPosition(ms);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode is
        // ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
