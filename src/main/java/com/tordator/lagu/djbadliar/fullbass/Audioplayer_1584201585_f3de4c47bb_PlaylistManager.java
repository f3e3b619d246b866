/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time and announcing each result through a local broadcast. A LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age; an EXPAND builds a larger playlist from
 * string-array resources with Playlist.PlaylistExpander, starting from the static shared playlist,
 * and may then save it; a SAVE writes the shared playlist to a file. Each phase is recorded by
 * setStatus in a field and in private SharedPreferences, so the static status readers can query it
 * from other components. A CANCEL is acted on in onStartCommand, on the main thread, so it can
 * flag and stop the loader or expander that onHandleIntent is still running.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584201585_f3de4c47bb_PlaylistManager
  extends IntentService
{
  /**
   * Loader for the current load or save; volatile because onStartCommand and onDestroy read and
   * cancel it from the main thread while the worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Expander for the current EXPAND, shared with the main thread for the same reason as
   * playlistStore.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Last status set, kept equal to the persisted STATUS value and copied into error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives each service instance; replaced after a successful load or expansion,
   * and the source for EXPAND and SAVE.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent and never cleared in this instance, so every later intent handled by
   * this instance sees it.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1584201585_f3de4c47bb_PlaylistManager()
  {
    super("Audioplayer_1584201585_f3de4c47bb_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist, unlike the one-day default that
   * onHandleIntent uses when the extra is missing.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent localIntent = new Intent("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.action.LOAD", null, context, Audioplayer_1584201585_f3de4c47bb_PlaylistManager.class);
    localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the playlist is stale, missing, unreadable, or when open ends cancelled or
   * failed. A cancelled open leaves the status unchanged here; a failed one gives ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist localPlaylist = null;
    // Stored in the field rather than a local so a CANCEL arriving during open can mark it
    // cancelled.
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore != null) {
      try
      {
        long now = System.currentTimeMillis();
        this.playlistStore.open(this, filename);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // For example, now = 10000 and timestamp = 4000 give an age of 6000, which is STALE
          // under a max age of 5000.
          long age = now - this.playlistStore.timestamp;
          // a positive max age rejects playlists that are older than it or dated in the future
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          // The playlist is read only after the age check passes, and AudioService is told before
          // onHandleIntent broadcasts PLAYLIST_LOADED.
          localPlaylist = this.playlistStore.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistStore.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing was stored; values are written only by saveStatus as enum names,
   * so valueOf can parse them back.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = contextWrapper.getSharedPreferences("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * Like the two checks below, this reads the persisted status, so it reports the last phase
   * written even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(contextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(contextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Action and broadcast names in this class start with this prefix; the extra keys use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return "com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.";
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException from save all end in ERROR_SAVING
   * and an error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so onDestroy can see it, though onDestroy skips cancelling while the
      // status is SAVING.
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null) {
        return;
      }
      try
      {
        this.playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so readStatus in another component sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, status.name());
        localEditor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, so no intent may be handled before onCreate has
    // run.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only loading or saving loaders are marked cancelled
    // when the status is not SAVING.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving()))) {
        this.playlistStore.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the filename is checked, so an empty name still passes
        // through LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String localFileName = intent.getStringExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME");
        // When the intent has no max-age extra, playlists older than one day are treated as stale.
        long maxAgeMillisecs = intent.getLongExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localFileName == null) || ("".equals(localFileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(localFileName, maxAgeMillisecs);
        // Cancellation is checked after loading whatever the result, so a playlist that loaded but
        // was cancelled is reported as CANCELLED_LOADING and not shared.
        if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        Intent localIntent;
        // The broadcast carries the status loadPlaylist left behind, letting receivers tell a
        // stale playlist from a missing or unreadable one.
        if (localPlaylist == null)
        {
          localIntent = new Intent();
          localIntent.setAction("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", localFileName);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
        if (localPlaylist != null)
        {
          localIntent = new Intent();
          localIntent.setAction("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before the broadcast so receivers can fetch it with
          // getSharedPlaylist.
          sharedPlaylist = localPlaylist;
          localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", localFileName);
          localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
      }
      else
      {
        if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.action.EXPAND".equals(action))
        {
          // Expansion needs a playlist already loaded or expanded; without one it fails at once
          // with ERROR_EXPANDING.
          setStatus(PlaylistStatus.EXPANDING);
          Playlist localSourcePlaylist = sharedPlaylist;
          if (localSourcePlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
          String playlistId = localSourcePlaylist.id;
          // The four array resource ids default to 0 and must be supplied by the sender, since
          // each is passed directly to getStringArray.
          int filesResId = intent.getIntExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME");
          // Needs the flag set and a non-empty filename; a null filename passes this test, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist localExpandedPlaylist = null;
          // An earlier CANCEL stops the work before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localSourcePlaylist.id);
            return;
          }
          else if (localSourcePlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // Assigned to the field before building so a CANCEL or onDestroy can stop addTracks
              // and build while they run.
              this.playlistExpander = new Playlist.PlaylistExpander(localSourcePlaylist.id, localSourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                this.playlistExpander.artist = localSourcePlaylist.artist;
                this.playlistExpander.genre = localSourcePlaylist.genre;
                this.playlistExpander.album = localSourcePlaylist.album;
                this.playlistExpander.artwork = localSourcePlaylist.artwork;
                // The expander carries the source playlist's id, title, artist, genre, album and
                // artwork; the new tracks come from the four parallel arrays.
                localExpandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during the build wins even when a playlist was produced, and that playlist is
          // then dropped.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // On success: EXPANDED is set, AudioService is told, the shared playlist is replaced and
          // broadcast, then the optional save moves the status on to SAVING and SAVED or
          // ERROR_SAVING.
          if (localExpandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localExpandedPlaylist);
            if (localExpandedPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = localExpandedPlaylist;
              localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID", localExpandedPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (!saveAfterExpanding) {
              return;
            }
            savePlaylist(localExpandedPlaylist, filename);
            return;
          }
          // A null result after a CANCEL returns without a broadcast, leaving the status at
          // EXPANDING.
          if (!this.cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.action.SAVE".equals(action))
        {
          // Saves whatever the shared playlist is now; if nothing has been loaded yet,
          // savePlaylist reports ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(sharedPlaylist, intent.getStringExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME"));
          return;
        }
        // A CANCEL reaching the queue does nothing more, since onStartCommand has already acted on
        // it; unknown actions are ignored too.
        if (!"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.action.CANCEL".equals(action)) {
          return;
        }
      }
    }
  }
  
  /**
   * Runs on the main thread as soon as an intent arrives, before it is queued, which is the only
   * way a CANCEL can reach work that onHandleIntent is still doing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null) {
        this.playlistStore.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // The CANCEL is still handed to super below, so it is queued and later ignored in
      // onHandleIntent.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Filename and playlist id are added only when non-null, so receivers must allow for either
   * extra being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201585_f3de4c47bb.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
}
