package com.almedor.mboso_tamu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481763_PlaylistManager extends IntentService
{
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
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio481763_PlaylistManager()
  {
    super("Audio481763_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio481763_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader == null)
      return localPlaylist;
    try
    {
      long l1 = System.currentTimeMillis();
      this.loader.load(this, paramString);
      if ((this.loader.isCancelled()) || (this.loader.isFailed()))
      {
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        localPlaylist = null;
      }
      else
      {
        // A positive maximum age rejects playlists older than that, or dated in the future.
        long l2 = l1 - this.loader.savedTimeMillis;
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          localPlaylist = null;
        }
        else
        {
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      localPlaylist = null;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      localPlaylist = null;
    }
    return localPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return String.format("com.almedor.mboso_tamu.Audio481763.PlaylistManager.%s", new Object[] { "" });
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent1 = new Intent();
        localIntent1.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent1.addCategory("android.intent.category.DEFAULT");
        localIntent1.putExtra(EXTRA_FILENAME, paramString);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null)
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str2 = paramIntent.getAction();
    if (ACTION_LOAD.equals(str2))
    {
      setStatus(PlaylistStatus.LOADING);
      String str1 = paramIntent.getStringExtra(EXTRA_FILENAME);
      // Without an explicit maximum age, a saved playlist is considered fresh for one day.
      long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((str1 == null) || ("".equals(str1)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str1, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str1, l);
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str1, null);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent1.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist;
        localIntent1.putExtra(EXTRA_FILENAME, str1);
        localIntent1.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
      Intent localIntent2 = new Intent();
      localIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      localIntent2.addCategory("android.intent.category.DEFAULT");
      localIntent2.putExtra(EXTRA_STATUS, this.status.name());
      localIntent2.putExtra(EXTRA_FILENAME, str1);
      this.broadcastManager.sendBroadcast(localIntent2);
      return;
    }
    if (ACTION_EXPAND.equals(str2))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str3 = localPlaylist1.id;
      int i = 0;
      int j = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int k = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int m = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int n = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String str1 = paramIntent.getStringExtra(EXTRA_FILENAME);
      if ((!"".equals(str1)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
        i = 1;
      Playlist localPlaylist2 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(j);
            String[] arrayOfString2 = localResources.getStringArray(k);
            String[] arrayOfString3 = localResources.getStringArray(m);
            String[] arrayOfString4 = localResources.getStringArray(n);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.dateCreated = localPlaylist1.dateCreated;
            localExpander.dateModified = localPlaylist1.dateModified;
            localExpander.description = localPlaylist1.description;
            localExpander.version = localPlaylist1.version;
            localExpander.ownerClassName = localPlaylist1.ownerClassName;
            localPlaylist2 = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).getPlaylist();
          }
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str3);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist2);
        Intent localIntent3 = new Intent();
        localIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent3.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist2;
        localIntent3.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
        this.broadcastManager.sendBroadcast(localIntent3);
        if (i != 0)
          savePlaylist(localPlaylist2, str1);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str3);
      }
      return;
    }
    if (ACTION_SAVE.equals(str2))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(str2))
    {
      // Cancellation is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
