/*
 * Runs playlist requests (load from a file, expand with tracks from string-array resources, save,
 * cancel) one at a time on the IntentService worker thread. Each step records a PlaylistStatus
 * both in a field and in a private SharedPreferences file, so the static readStatus, isLoading,
 * isSaving and isExpanding can check progress from any component. Outcomes are sent as local
 * broadcasts, and the loaded or expanded playlist is kept in the static currentPlaylist. EXPAND
 * and SAVE both work on that static playlist, so a load or expand must have succeeded first.
 * CANCEL is handled in onStartCommand on the main thread, so it takes effect without waiting in
 * the queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audioplayer_1596112204_08ee5ad837_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the request actions and the broadcast actions, and returned by
     * getActionPrefix.
     */
    private static final String ACTION_BASE =
            "com.tordator.lagu.djbadliar.fullbass.Audioplayer_1596112204_08ee5ad837.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than building keys from ACTION_BASE.
     */
    private static final String EXTRA_FILENAME =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.STATUS";

    /**
     * The status is stored under this single key in the private prefs file below, and each
     * setStatus call overwrites it.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String SHARED_PREFS_FILE =
            "com.tordator.lagu.djbadliar.fullbass.Audioplayer_1596112204_08ee5ad837.PlaylistManager";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * Static, so it outlives any one service instance. It is set by the loaded and expanded
     * broadcasts or by setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the latest loader, used for both loading and saving, so that cancel and onDestroy can
     * reach whichever one is running.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Mirrors the persisted value; broadcastError and the NOT_LOADED broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // only for internal use in PlaylistManager
    private LocalBroadcastManager localBroadcaster;

    public Audioplayer_1596112204_08ee5ad837_PlaylistManager() {
        super("Audioplayer_1596112204_08ee5ad837_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD with the given
     * parameters. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1596112204_08ee5ad837_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 makes loadPlaylist skip the age test (maxAge <= 0), so the file is read
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading and also as saving (see isSaving), so during an expansion
        // both isLoading and isSaving return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // With no stored value the result is UNKNOWN. Enum.valueOf throws IllegalArgumentException
        // for a string that names no constant.
        if (pref != null && pref.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast method on the worker thread can use
        // it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a load that is still in progress, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {
            // Setting the mode is how this class cancels a loader; loadPlaylist then sees
            // isCancelled.
            playlistFile.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Service, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The LOAD branch sets LOADING, then either reports cancellation, sends
            // PLAYLIST_LOADED, sends PLAYLIST_NOT_LOADED with the status left by loadPlaylist, or
            // reports ERROR_LOADING for a missing filename.
            if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent, and createLoadIntent
                // always supplies 0.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                setStatus(PlaylistStatus.LOADING);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that was read is
                    // still dropped if a cancel arrived meanwhile.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Here the status comes from loadPlaylist, for example STALE or NOT_FOUND,
                        // and receivers can use it to tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so even a failed expand passes through EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist baseList = currentPlaylist;
                if (baseList != null) { // a playlist must have been loaded first
                    final String playlistId = baseList.id;
                    // Missing ids default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not the empty
                    // string.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources res;
                    Playlist expanded = null;
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseList.id);
                        return;
                    } else if (baseList != null && (res = getResources()) != null) {
                        playlistBuilder = new Playlist.PlaylistExpander(baseList.id,
                                baseList.title);
                        if (playlistBuilder != null) {
                            // Each id must name a string-array resource. Resources.getStringArray
                            // throws NotFoundException for an id such as the default 0.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The new builder gets only id and title from its constructor, so the
                            // remaining metadata of the base playlist is copied across by hand.
                            playlistBuilder.description = baseList.description;
                            playlistBuilder.imageUrl = baseList.imageUrl;
                            playlistBuilder.author = baseList.author;
                            playlistBuilder.category = baseList.category;
                            expanded = playlistBuilder.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }

                    // A cancel during addTracks or build takes precedence over any result.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // replaces currentPlaylist with the expanded list.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // A save here moves the status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist had been loaded, so there is neither a filename nor an id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if it is null or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running load or expansion at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // cancel any running load or expansion now
            if (playlistFile != null) {
                playlistFile.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stopping the service also runs onDestroy, which cancels the loader and builder again
            // if they are still active.
            stopSelf(); // will call onDestroy() when finished
        }
        // Every intent, CANCEL included, is passed on and queued; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: timestamp 1000 ms before now with maxAge 86400000 gives age 1000,
                    // which is fresh. A timestamp after now gives a negative age, which counts as
                    // STALE unless maxAge <= 0.
                    long age = now - playlistFile.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile, so a cancel during a save reaches this loader too, but
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored value are updated together, so in-process reads and readStatus
        // agree.
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; this is acceptable because the call runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
            // the new list.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * The current status is always included so receivers can tell the cause apart; the filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }
}
