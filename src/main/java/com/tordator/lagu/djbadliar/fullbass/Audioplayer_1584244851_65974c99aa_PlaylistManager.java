/*
 * Runs playlist load, expand and save requests one at a time as an IntentService, and reports each
 * outcome through app-local broadcasts. Each step writes its PlaylistStatus both to a volatile
 * field and to private SharedPreferences, so the static query methods can read progress without a
 * service instance. The static currentPlaylist links the steps: a load or expand stores its result
 * there, and EXPAND and SAVE read it as their input. CANCEL is acted on in onStartCommand on the
 * main thread, which sets flags that the worker thread checks after each long step.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 *
 */
public class Audioplayer_1584244851_65974c99aa_PlaylistManager
		extends
			IntentService {
	/**
	 * Static, so it is shared by every instance and outlives the service; it is replaced after a
	 * successful load, after a successful expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED intent read this field, so callers must set the
	 * status before they broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across threads, and this class only ever sets it to
	 * true.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by every load and save; onStartCommand and onDestroy set its mode to CANCELLED from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Sends 0 as the maximum age, which loadPlaylist treats as no limit; without that extra,
	 * onHandleIntent would use 86400000 ms instead.
	 */
	static Intent buildLoadIntent(final Context context, final String filename		) {
		Intent intent = new Intent(
				"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1584244851_65974c99aa_PlaylistManager.class);
		intent.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	/**
	 * Loads playlist.
	 * 
	 * @param filename
	 *            name of playlist file
	 * @param maxAgeMillis
	 *            maximum age of playlist file; zero means no maximum
	 * @return The loaded Playlist, or null if loading failed.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// Taken before open, so the time that open takes is not added to the computed age.
				final long now = System.currentTimeMillis();
				fileHandler.open(this, filename);
				// A cancelled open returns null and leaves the status unchanged, so the caller
				// still sees LOADING. A loader error returns null with ERROR_LOADING.
				if (!fileHandler.isCancelled()) {
					if (!fileHandler.hasFailed()) {
						final long ageMilliSecs = now - fileHandler.timestamp;
						// A file is accepted when there is no limit, or when 0 <= age <= max. With
						// max 86400000 and a timestamp 90000000 ms old, the age is too large and
						// the result is STALE with no read; a timestamp later than now gives a
						// negative age and is also STALE.
						if (maxAgeMillis <= 0
								|| !(ageMilliSecs < 0 || ageMilliSecs > maxAgeMillis)) {
							playlist = fileHandler.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// Runs on the worker thread before onHandleIntent broadcasts
							// PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (final FileNotFoundException e) {
				// Must come before the IOException catch, because FileNotFoundException is a
				// subclass of it and the later catch would otherwise make this one unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the same preferences file and key that saveStatus writes, so any Context can check
	 * progress; it returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// get playlists info SharedPreferences
		final SharedPreferences playlistsInfoSharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager",
						Context.MODE_PRIVATE);
		if (playlistsInfoSharedPreferences != null) {
			if (playlistsInfoSharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(playlistsInfoSharedPreferences
						.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	public static String getActionPrefix() {
		return "com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.";
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Saves playlist and broadcasts result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path; an IOException from save falls through
					// to ERROR_SAVING.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Keeps the field and the stored copy in step; every caller runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		// action
		intent.setAction(
				"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// extras
		intent.putExtra(
				"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void saveStatus(final String statusKey, final PlaylistStatus status) {
		// get playlists info SharedPreferences
		final SharedPreferences playlistsInfoSharedPreferences = getSharedPreferences(
				"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager",
				Context.MODE_PRIVATE);
		if (playlistsInfoSharedPreferences != null) {
			final SharedPreferences.Editor playlistsInfoEditor = playlistsInfoSharedPreferences
					.edit();
			if (playlistsInfoEditor != null) {
				playlistsInfoEditor.putString(statusKey, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				playlistsInfoEditor.commit();
			}
		}
	}
	/**
	 * Simply broadcasts error.
	 * 
	 * @param fileName
	 */
	private void broadcastError(final String fileName, final String playlistId
	) {
		// The filename and playlist id extras are added only when they are non-null, so an expand
		// error carries only the id.
		final Intent intent = new Intent();
		// action
		intent.setAction(
				"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.broadcast.ERROR");
		// category
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// extras
		intent.putExtra(
				"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra(
					"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as busy both here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Constructor
	 */
	public Audioplayer_1584244851_65974c99aa_PlaylistManager(){
		// The string names the worker thread that IntentService creates.
		super("Audioplayer_1584244851_65974c99aa_PlaylistManager");
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast below uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel any pending load or expansion
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			// Skipped while the status is SAVING, so an ongoing save is not cut short; the loader
			// is stopped only by changing its mode.
			if (fileHandler.isLoading() || fileHandler.isSaving()) {
				fileHandler.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.action.LOAD"
				.equals(action)) {
			// LOADING is stored before the filename is checked, so an empty name moves from
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME");
			// A missing extra gives a limit of 86400000 ms; buildLoadIntent always sends 0.
			final long maxAgeMillis = intent.getLongExtra(
					"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a playlist that loaded before a CANCEL
			// arrived is discarded and reported as CANCELLED_LOADING; a cancelled expander from an
			// earlier EXPAND also counts.
			if (cancelled
					|| fileHandler != null && fileHandler.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				// publish result (in local Intent)
				if (playlist != null) {
					// prepare intent
					final Intent resultIntent = new Intent();
					resultIntent.setAction(
							"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// set current playlist
					currentPlaylist = playlist;
					// extras
					resultIntent.putExtra(
							"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", filename);
					resultIntent.putExtra(
							"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else {
				// STATUS carries why nothing was loaded: NOT_FOUND, STALE or ERROR_LOADING.
				final Intent resultIntent = new Intent();
				resultIntent.setAction(
						"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(
						"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.STATUS",
						status.name());
				resultIntent.putExtra(
						"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
		} else if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.action.EXPAND"
				.equals(action)) {
			// EXPAND builds on the static current playlist; its id is saved first so that the
			// error broadcasts below can carry it.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylist = Audioplayer_1584244851_65974c99aa_PlaylistManager
					.getCurrentPlaylist();
			if (currentPlaylist != null) {
				final String playlistId = currentPlaylist.id;
				Playlist playlist = null;
				// Each resource id defaults to 0 when its extra is missing.
				final int filesResId = intent.getIntExtra(
						"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveAs = intent
						.getStringExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME");
				// A null saveAs passes the empty-string test; savePlaylist then rejects the null
				// filename and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveAs)
						&& intent
								.getBooleanExtra(
										"com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				// This check runs before any resources are read, so a CANCEL that arrives first
				// costs no work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Only the id and name go through the constructor; the remaining
							// metadata is copied from the current playlist here.
							expander.title = currentPlaylist.title;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.description = currentPlaylist.description;
							expander.source = currentPlaylist.source;
							playlist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// When cancelled is set and no playlist was built, no branch matches, so nothing
				// is broadcast and the stored status stays EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// publish result
					if (playlist != null) {
						// prepare intent
						final Intent resultIntent = new Intent();
						resultIntent.setAction(
								"com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// set currentPlaylist to be this one
						Audioplayer_1584244851_65974c99aa_PlaylistManager
								.setCurrentPlaylist(playlist);
						// extras
						resultIntent
								.putExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast; savePlaylist then overwrites EXPANDED
						// with SAVING, and after that with SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveAs);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.action.SAVE"
				.equals(action)) {
			// Saves whatever the static current playlist holds at this point; savePlaylist sets
			// SAVING again.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audioplayer_1584244851_65974c99aa_PlaylistManager
					.getCurrentPlaylist(), intent
					.getStringExtra("com.tordator.lagu.djbadliar.fullbass.PlaylistManager.extra.FILENAME"));
		} else if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId) {
		// Runs on the main thread before super queues the intent, so a CANCEL takes effect while
		// an earlier intent is still running on the worker thread; the CANCEL is still queued
		// afterwards, and onHandleIntent ignores it.
		if (intent != null) {
			if ("com.tordator.lagu.djbadliar.fullbass.Audioplayer_1584244851_65974c99aa.PlaylistManager.action.CANCEL"
					.equals(intent.getAction())) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which checks the loader and expander again.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
