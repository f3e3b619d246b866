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
 * Runs load, expand and save requests one at a time on a worker thread. Each step is recorded as a
 * PlaylistStatus in shared preferences, and results go out as local broadcasts. Cancel requests
 * are acted on in onStartCommand, before queuing.
 */
public class Audioplayer_1584201581_14f2534644_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201581_14f2534644.PlaylistManager.";

    /**
     * An intent action for loading a playlist.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An intent action for expanding a playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * An intent action for saving a playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * An intent action for cancelling a playlist loading, expansion, or saving operation.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * An intent extra pointing to the playlist's filename.
     */
    public static final String EXTRA_FILENAME = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME";
    /**
     * An intent extra pointing to the playlist's files resource.
     */
    public static final String EXTRA_FILES_RES_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILES_RES_ID";
    /**
     * An intent extra pointing to the playlist's titles resource.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An intent extra pointing to the playlist's descriptions resource.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * An intent extra pointing to the playlist's track types resource.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * An intent extra for stating whether the playlist should be saved to a file after being expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * An intent extra giving the maximum age in milliseconds of the playlist to load; an older playlist is stale.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * An intent extra for returning a playlist status.
     */
    public static final String EXTRA_STATUS = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.STATUS";
    /**
     * An intent extra that points to the playlist's unique ID.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An intent broadcast action for signaling a general error.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * An intent broadcast action for signaling that a playlist was loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" +
            ".PLAYLIST_LOADED";

    /**
     * An intent broadcast action for signaling that a playlist was not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" +
            ".PLAYLIST_NOT_LOADED";

    /**
     * An intent broadcast action for signaling that a playlist was expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" +
            ".PLAYLIST_EXPANDED";

    /**
     * An intent broadcast action for signaling that a playlist was saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast" +
            ".PLAYLIST_SAVED";

    static final String PREFS_FILENAME = "com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201581_14f2534644.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms. Used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance. It is replaced only when a loaded or
     * expanded playlist is broadcast, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an intent for loading the playlist.
     *
     * @param context  sets intent for loading from context.
     * @param filename target filename.
     * @return a playlist intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1584201581_14f2534644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix of this service's actions.
     *
     * @return an action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist, or <code>null</code>.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param value a playlist as current playlist.
     */
    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Returns the playlist status.
     *
     * @param wrapper the context wrapper, e.g., a service.
     * @return the playlist status from shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // Falls back to UNKNOWN when no status has been stored. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILENAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * If expanding, returns <code>true</code>, else <code>false</code>.
     *
     * @param wrapper a context wrapper, e.g., a service.
     * @return <code>true</code> if expanding, otherwise <code>false</code>
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * If loading or expanding, returns <code>true</code>, else <code>false</code>.
     *
     * @param wrapper a context wrapper, e.g., a service.
     * @return <code>true</code> if loading or expanding, otherwise <code>false</code>
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * If saving or expanding, returns <code>true</code>, else <code>false</code>.
     *
     * @param wrapper a context wrapper, e.g., a service.
     * @return <code>true</code> if saving or expanding, otherwise <code>false</code>
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Instantiates a new playlist manager service. Provides methods to load, expand and save a
     * playlist, and to cancel an ongoing operation.
     */
    public Audioplayer_1584201581_14f2534644_PlaylistManager() {
        super("Audioplayer_1584201581_14f2534644_PlaylistManager");
    }

    /**
     * The service has been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The service has been destroyed.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so an ongoing write is not switched
        // to cancel mode.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() ||
                loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * An intent has been received.
     *
     * @param intent the intent. May be null.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can show up through the flag, the loader or the expander. Any of
                    // them turns the result into a cancellation, even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // Reached for stale, missing and unreadable files and for a failed
                            // read. The broadcast carries the current status, which is
                            // ERROR_LOADING after a failed read.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion works on one playlist, even if the static field
                // is replaced meanwhile.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    // A missing extra yields 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so all four ids
                    // are needed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel the
                            // expansion while it runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if ((expander != null)) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the current playlist's metadata over, so the expanded
                                // playlist keeps it.
                                expander.description = current.description;
                                expander.version = current.version;
                                expander.category = current.category;
                                expander.created = current.created;
                                playlist = expander.addTracks(files, titles, desc,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist: nothing is broadcast as expanded
                    // and nothing is saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist. currentPlaylist is switched to it
                        // only inside the following broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlistId, playlist);
                        }
                        // Runs after the expanded broadcast, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment. With no current playlist the save
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles a cancel request before it is queued: marks the service as cancelled, cancels the
     * loader and the expander, and stops the service.
     *
     * @param intent  the command.
     * @param flags   additional flags to pass to the command.
     * @param startId a unique command ID for the service.
     * @return the return code for start command.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches an operation
        // already in progress on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Not cleared in this class, so later LOAD and EXPAND intents handled by this
                // instance also end as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file was read without cancellation or failure and is
     * fresh. Otherwise it returns null, and the status tells why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before reading so the time spent reading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: a
                    // max age of 86,400,000 and a file written 25 hours ago give an age of
                    // 90,000,000, so STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any reading loader so that a cancel or onDestroy acts on this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts. The preference lets readStatus report the status
     * to other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist changes here only together with the loaded broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a playlist not loaded event
     *
     * @param filename the filename of the playlist that wasn't loaded
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final String playlistId, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(final String pref, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }
}
