/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, reporting each
 * outcome as a local broadcast and persisting a status value to shared preferences. A load reads a
 * file through Playlist.PlaylistLoader, rejects it if too old, and stores it in the static
 * currentPlaylist. An expand rebuilds currentPlaylist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, while a save writes currentPlaylist to a file.
 * Expand and save therefore need a prior successful load or setCurrentPlaylist call. A cancel
 * request is intercepted on the main thread in onStartCommand, which flags the loader or expander
 * that the worker thread is using.
 */
package com.almedor.mboso_tamu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481763_PlaylistManager extends IntentService
{
  /**
   * Built by calling the static getActionPrefix during class initialization, so every action and
   * broadcast name shares one prefix.
   */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  public static final String EXTRA_STATUS = "com.almedor.mboso_tamu.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = "com.almedor.mboso_tamu.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.almedor.mboso_tamu.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almedor.mboso_tamu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.almedor.mboso_tamu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = "com.almedor.mboso_tamu.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.almedor.mboso_tamu.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.almedor.mboso_tamu.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almedor.mboso_tamu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.almedor.mboso_tamu.Audio481763.PlaylistManager";
  private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";
  /**
   * Static, so the loaded playlist is shared by every instance of this service and by the static
   * getters, and it outlives the service while the process lives.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * These are volatile because onStartCommand and onDestroy write them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio481763_PlaylistManager()
  {
    super("Audio481763_PlaylistManager");
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
   * this intent is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio481763_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the loader neither failed nor was cancelled and the age check
   * passes, and it leaves a matching status behind. Every path returns null after setting
   * NOT_FOUND, ERROR_LOADING or STALE, except a cancellation, which sets no status here and is
   * detected by the caller.
   */
  private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs)
  {
    Playlist returnPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return returnPlaylist;
    try
    {
      long loadingNow = System.currentTimeMillis();
      this.loader.load(this, filename);
      if ((this.loader.isCancelled()) || (this.loader.isFailed()))
      {
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        returnPlaylist = null;
      }
      else
      {
        // A positive maximum age rejects playlists older than that, or dated in the future.
        long savedMillisecsAgo = loadingNow - this.loader.savedTimeMillis;
        // For example, with a one-day limit of 86,400,000 ms and a file saved 90,000,000 ms ago,
        // the playlist is STALE and null is returned.
        if ((maxPlaylistAgeInMillisecs > 0L) && ((savedMillisecsAgo < 0L) || (savedMillisecsAgo > maxPlaylistAgeInMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          returnPlaylist = null;
        }
        else
        {
          returnPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent checks for cancellation, so it
          // can receive a playlist that is then reported as CANCELLED_LOADING.
          AudioService.onPlaylistLoaded(returnPlaylist);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      returnPlaylist = null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      returnPlaylist = null;
    }
    return returnPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so callers can query progress
   * without a running service, and UNKNOWN is returned when nothing has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)))
      retval = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return retval;
  }

  public static String getActionPrefix()
  {
    return "com.almedor.mboso_tamu.Audio481763.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saving reports failure when the playlist is null, the filename is null or empty, or the loader
   * throws IOException. In each case the status becomes ERROR_SAVING and an error broadcast
   * carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is replaced by one that wraps the playlist, so a cancel arriving during
      // the save reaches this loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached only when the arguments were rejected or save threw.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field copy serves broadcasts from this instance, and the preferences copy serves the
   * static is... helpers.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, newStatus.name());
        // commit writes synchronously, so the new status can be read back as soon as this returns.
        // Blocking here is acceptable because setStatus runs on the worker thread.
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status is sent with the error, so callers must call setStatus before
    // broadcastError.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers return the last status written, which may come from an earlier run if no later
   * status replaced it.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left running, and only loading or saving work started under another
    // status is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without an explicit maximum age, a saved playlist is considered fresh for one day.
      long maxPlaylistAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);
      // Cancellation is checked after loading because onStartCommand may set these flags while
      // load runs on this thread.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only after a load that succeeded and was not cancelled.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The receiver can tell NOT_FOUND, STALE and ERROR_LOADING apart through the status that
      // loadPlaylist left.
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist oldPlaylist = currentPlaylist;
      if (oldPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = oldPlaylist.id;
      boolean saveAfterExpanding = false;
      // A missing id extra defaults to 0 and is passed to getStringArray, which throws
      // Resources.NotFoundException, so callers must supply all four ids.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, and the later savePlaylist call then ends in
      // ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        saveAfterExpanding = true;
      Playlist playlist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
          if (this.expander != null)
          {
            String[] resFiles = resources.getStringArray(filesResId);
            String[] resTitles = resources.getStringArray(titlesResId);
            String[] resDescriptions = resources.getStringArray(descriptionsResId);
            String[] resTrackTypes = resources.getStringArray(trackTypesResId);
            // The metadata from the old playlist is copied onto the expander so that the expanded
            // playlist keeps its dates, description, version and owner along with the id and name.
            this.expander.dateCreated = oldPlaylist.dateCreated;
            this.expander.dateModified = oldPlaylist.dateModified;
            this.expander.description = oldPlaylist.description;
            this.expander.version = oldPlaylist.version;
            this.expander.ownerClassName = oldPlaylist.ownerClassName;
            playlist = this.expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).getPlaylist();
          }
        }
      }
      // A cancel can arrive while expand runs, so the expander's flag is checked again before the
      // result is used.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist before currentPlaylist is replaced and before
        // the broadcast is sent.
        AudioService.onPlaylistExpanded(playlist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        if (saveAfterExpanding)
          savePlaylist(playlist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action))
    {
      // Cancellation is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches the
    // work already running instead of waiting behind it. The intent is still passed to super and
    // later reaches onHandleIntent, where it does nothing.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf leads to onDestroy, which cancels any loader or expander again, but only when it
      // is still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
