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
 * IntentService that loads, saves and expands playlists on one worker thread, one intent at a
 * time. Status is kept in a field and also written to shared preferences, so the static is*
 * helpers can read it from other components.
 */
public class Audioplayer_1584201584_39041998f0_PlaylistManager extends IntentService {

    /**
     * String tag of this class, used as prefix for actions, broadcasts
     * and the preferences file.
     */
    private static final String sTag = "com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584201584_39041998f0.PlaylistManager";

    /**
     * Action to load a playlist
     */
    private static final String ACTION_LOAD = sTag + ".action.LOAD";

    /**
     * Action to save a playlist
     */
    private static final String ACTION_SAVE = sTag + ".action.SAVE";

    /**
     * Action to expand a playlist
     */
    private static final String ACTION_EXPAND = sTag + ".action.EXPAND";

    /**
     * Action to cancel loading or expanding
     */
    private static final String ACTION_CANCEL = sTag + ".action.CANCEL";

    /**
     * Broadcast to indicate that a playlist has successfully been loaded from disk
     */
    public static final String BROADCAST_PLAYLIST_LOADED = sTag + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = sTag + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast to indicate when a playlist has successfully been expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = sTag + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast to indicate when an error has occurred during an operation
     */
    public static final String BROADCAST_ERROR = sTag + ".broadcast.ERROR";

    /**
     * Broadcast to indicate when a playlist has successfully been saved to disk
     */
    static final String BROADCAST_PLAYLIST_SAVED = sTag + ".broadcast.PLAYLIST_SAVED";

    /**
     * Intent Extra to indicate the filename of a playlist
     */
    static final String EXTRA_FILENAME = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME";

    /**
     * Intent Extra to indicate the playlist ID
     */
    static final String EXTRA_PLAYLIST_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent Extra to indicate current playlist status
     */
    public static final String EXTRA_STATUS = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.STATUS";

    /**
     * Intent Extra to indicate the max age
     * of a playlist file (in milliseconds)
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent Extra to indicate the resource ID of the array of raw files
     * for expanding a playlist
     */
    static final String EXTRA_FILES_RES_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent Extra to indicate the resource ID of the array of file titles
     * for expanding a playlist
     */
    static final String EXTRA_TITLES_RES_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent Extra to indicate the resource ID of the array of file descriptions
     * for expanding a playlist
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent Extra to indicate the resource ID of the array of file track types
     * for expanding a playlist
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent Extra to indicate whether to save a playlist
     * after expanding it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences filename in which the playlist status is saved.
     */
    private static final String PREFS_FILENAME = sTag;

    /**
     * SharedPreferences key in which the current playlist status is saved.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current playlist status (when the service is running).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static variable that holds a reference to the current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Playlist loader object
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander object
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The thread is to be cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1584201584_39041998f0_PlaylistManager() {
		super("Audioplayer_1584201584_39041998f0_PlaylistManager");
	}

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist ignores values that are
     * not positive. When the extra is absent, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584201584_39041998f0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from disk and updates the status.
     *
     * @param filename         Playlist filename.
     * @param maxAgeMillisecs  Max age of playlist file before it is considered too old.
     *                         Ignored unless positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Returns null when the load is cancelled, invalid, stale, not found or fails with an IO
    	// error. On cancel the status stays LOADING; an invalid file gives ERROR_LOADING.
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	            // The time is taken before the load, so the time spent reading does not add to the
	            // playlist's age.
	            long timeNow = System.currentTimeMillis();
	            loader.open(this, filename);
	            if (loader.isCancelled()) {
	            	// cancelled - no need to update the status
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            } else {
	            	// Example: timeNow minus timestamp = 90,000,000 is more than 86,400,000, so
	            	// the file is STALE. A negative age, from a file time in the future, also
	            	// counts as stale.
	            	long playlistAge = timeNow - loader.timestamp;
	
		            // check if playlist on disk is stale (if necessary)
		            if ((maxAgeMillisecs > 0)
		                    && (playlistAge < 0
		                        || playlistAge > maxAgeMillisecs)) {
		                // A stale playlist is not handed out. The caller sees null and sends
		                // PLAYLIST_NOT_LOADED with status STALE.
		                setStatus(PlaylistStatus.STALE);
		            } else {
		                playlist = loader.readPlaylist(this);
		
		                // mark playlist as fresh
		                setStatus(PlaylistStatus.FRESH);
		
		                // pass the loaded playlist to the audio service
		    			AudioService.onPlaylistLoaded(playlist);
		            }
	            }
	        } catch (FileNotFoundException e) {
	            // This catch must stay before IOException. FileNotFoundException is a subclass,
	            // and swapping the two will not compile.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
     * stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Prefix shared by all ACTION_ and BROADCAST_ strings, e.g. sTag + ".broadcast.ERROR". The
     * EXTRA_ keys and PREF_STATUS do not use it.
     */
    public static String getPrefix() {
        return sTag + ".";
    }

    /**
     * Process-wide static. The service also replaces it after each successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
     * no playlist ID.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set here as well as in ACTION_SAVE because the save-after-expand path reaches this
            // point with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

	        // Replacing the loader means onDestroy and cancel act on this saving loader. onDestroy
	        // leaves it alone while status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
		        try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			        
					// broadcast playlist saved
			        broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
	        }
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is current once this returns. Call it
     * before any broadcast that reads status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // broadcast playlist saved
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intentPlaylistSaved);
	}

	/**
	 * Stores name() so readStatus can turn it back with valueOf. commit() blocks the calling
	 * thread until the write is done.
	 */
	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            // edit preferences
	            editor.putString(key, status.name());

	            // commit changes
	            editor.commit();
	        }
        }
    }

    /**
     * EXTRA_STATUS is taken from the field, so callers must call setStatus first. Filename and
     * playlist ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentPlaylistError = new Intent();
        intentPlaylistError.setAction(BROADCAST_ERROR);
        intentPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intentPlaylistError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intentPlaylistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentPlaylistError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, which stays after the service stops. The same holds for the two
     * helpers below.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here because every broadcast below needs it. onCreate runs before any intent is
    	// handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish. Loading is cancelled through mode, and a started
     * or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING
    			&& loader != null
    			&& (loader.isLoading() || loader.isSaving())) {
    		loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    	}
    	if (expander != null
    			&& (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. CANCEL has already been handled in onStartCommand, so it does
        // nothing here.
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // 86,400,000 ms = 24 × 60 × 60 × 1000, one day. This only applies when the extra
	            // is missing.
	            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default is 1 day
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            } else {
                    // load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because a cancel can arrive during the load. An
                    // expander already cancelled in this instance also makes the load count as
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled())
	                			|| (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else {
		                // When null, the NOT_LOADED broadcast carries the status loadPlaylist
		                // left: STALE, NOT_FOUND or ERROR_LOADING.
		                if (playlist != null) {
                            if (playlist != null) {
	    		                Intent intentPlaylistLoaded = new Intent();
	        		            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	        		            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        		            // Set before the broadcast goes out, so receivers calling
	        		            // getCurrentPlaylist get the new playlist.
	        		            currentPlaylist = playlist;
	        		            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
	
	        		            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                            }
	                    } else {
		                    // send playlist not loaded broadcast
	                        Intent intentPlaylistNotLoaded = new Intent();
	                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
	                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
	                    }
	                }
	            }
            } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = null;
	            // This local shadows the static field. The static is assigned later with the class
	            // name.
	            final Playlist currentPlaylist = Audioplayer_1584201584_39041998f0_PlaylistManager.getCurrentPlaylist();
	            String currentPlaylistId = null;
	            if (currentPlaylist != null) {
		            currentPlaylistId = currentPlaylist.id;
		            // All four IDs are needed. A missing extra becomes 0, and getStringArray(0)
		            // throws Resources.NotFoundException.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename turns saving off. A null filename with the flag set still
		            // reaches savePlaylist, which reports ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            // Only set by a CANCEL in onStartCommand, and never reset for this service
		            // instance.
		            if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylist.id);
	                    return;
		            } else {
			            // expand playlist
		            	if (currentPlaylist != null) {
			                final Resources res = this.getResources();
			                if (res != null) {
		                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		                        if (expander != null) {
		                            final String[] files = res.getStringArray(filesResId);
		                            final String[] titles = res.getStringArray(titlesResId);
		                            final String[] descriptions = res.getStringArray(descriptionsResId);
		                            final String[] trackTypes = res.getStringArray(trackTypesResId);
		                            // copy intermediate data from the current playlist
		                            expander.items = currentPlaylist.items;
		                            expander.position = currentPlaylist.position;
		                            expander.itemCount = currentPlaylist.itemCount;
		                            expander.extras = currentPlaylist.extras;
		                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                        }
			                }
		            	}
		            }
	                // Cancellation is checked first, so a cancelled expansion reports
	                // CANCELLED_EXPANDING even when a playlist came back.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, currentPlaylistId);
		            } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// pass the playlist that was expanded to the audio service
	            		AudioService.onPlaylistExpanded(playlist);
		                            
	                    if (playlist != null) {
			                // send playlist expanded broadcast
			                Intent intentPlaylistExpanded = new Intent();
			                intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			                // The class name is needed because the local currentPlaylist hides the
			                // static field.
			                Audioplayer_1584201584_39041998f0_PlaylistManager.currentPlaylist = playlist;
		    	            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcastManager.sendBroadcast(intentPlaylistExpanded);
	                    }
		            	
		                // save playlist after expanding (if specified)
		                if (saveAfterExpanding) {
		            		// Status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING. The
		            		// EXPANDED broadcast goes out before saving starts.
		            		savePlaylist(playlist, filename);
		                }
		            } else if (!cancelled) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, currentPlaylistId);
		            }
	            } else {
	            	// no current playlist to expand
    	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
              } else if (ACTION_SAVE.equals(action)) {
                  setStatus(PlaylistStatus.SAVING);
                  // savePlaylist handles a null current playlist or a missing filename.
                  savePlaylist(Audioplayer_1584201584_39041998f0_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
              } else if (ACTION_CANCEL.equals(action)) {
            	  // do nothing
              }
          }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
			    	expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels again if work is still going on.
				stopSelf();
	        }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
