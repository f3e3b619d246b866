/*
 * Keeps one in-memory AudioCacheMap of audio entries keyed by source URI, and drives the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by starting
 * them with intents. Their results come back as local broadcasts to four inner receivers, which
 * update the map, the download notification and the bookkeeping fields, then send this service's
 * own broadcasts. The activeDownloads count and the pendingDownloads set decide when the
 * foreground notification is dropped and a save is attempted, while lastChangeTime against
 * lastSaveTime decides whether a save is needed. The static cacheMaps registry links cache file
 * names to maps, so loads, saves and switches can hand maps between each other. onCreate registers
 * the receivers, so the results of requests from onStartCommand can arrive, and onDestroy
 * unregisters them before a final save.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The same work is reachable two ways: through the public AudioCacheApi methods on a bound
 * instance, and through the actions that onStartCommand handles.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * The broadcast constants below are the actions of intents sent only through
	 * LocalBroadcastManager, so only receivers registered with that manager in this process get
	 * them.
	 */
	public static final String BROADCAST_PREFIX = "com.tordator.lagu.djbadliar.fullbass.AudioCache.broadcast.";
	public static final String ACTION_PREFIX = "com.tordator.lagu.djbadliar.fullbass.AudioCache.action.";
	public static final String EXTRA_PREFIX = "com.tordator.lagu.djbadliar.fullbass.extra.";

	/**
	 * onStartCommand compares these with equals, so the strings must match exactly; the START and
	 * SET_ITEM branches there do nothing.
	 */
	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
	public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
	public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
	public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

	/**
	 * Every broadcast sent here adds CATEGORY_DEFAULT, and an intent category must be present in a
	 * receiver's filter, so listeners' filters need that category too.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

	/**
	 * EXTRA_FROM_URI and EXTRA_TO_PATH equal EXTRA_PREFIX + "FROM_URI" and + "TO_PATH", the same
	 * keys the downloader intents use below. EXTRA_FILENAME names a cache file, while EXTRA_FILE
	 * carries an entry key in status and error broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";

	/**
	 * Used both to create the channel on Android O and later and to build the download
	 * notification.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Number of download requests holding the service in the foreground; raised in
	 * startDownloadForeground, lowered on each final result, and clamped at zero, where a save is
	 * tried and foreground is stopped.
	 */
	private int activeDownloads;
	/**
	 * All three are System.currentTimeMillis values compared by hasUnsavedChanges.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	/**
	 * URIs handed to the downloader and not yet finished; set to null whenever its last element is
	 * removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the cache file that cache belongs to; empty until a switch, and attached to each
	 * download request so results can be matched to it.
	 */
	private String currentFilename = "";
	/**
	 * loadingFilename and savingFilename hold the load or save in progress, with an empty string
	 * for none; they suppress duplicate requests and let receivers ignore results for other files.
	 */
	private String loadingFilename;
	private String savingFilename;
	/**
	 * Read after each save result: when non-empty it is loaded and cleared.
	 */
	private String pendingFilename = "";
	/**
	 * Called after the status broadcast, only when not null.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Created and registered in onCreate, unregistered and set to null in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Built once by getNotificationBuilder and reused, so text and progress set for one update
	 * stay on the builder for the next.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;

	/**
	 * Given to each AudioCacheMap this service creates and assigned to maps taken from the
	 * registry, turning deletions into a DELETED broadcast or an error broadcast with the
	 * formatted message.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built by the field initializer, before onCreate; onCreate replaces it only when null or
	 * AudioCacheMap.EMPTY and attaches the status listener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

	/**
	 * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true until a later
	 * save started after it finishes, then broadcasts the status enum name and key.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Static, so it outlives a single service instance; created lazily in registerCache as a
	 * ConcurrentHashMap from cache file name to map, and getCache returns null for unknown names.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Handles AudioCacheSaver results, acting only when the file matches savingFilename so results
	 * of superseded saves are ignored. Each outcome clears savingFilename, which lets a new save
	 * of the same name start, and then starts any load waiting in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Example: a save starts at 1000, a status change stamps 1500, SAVED arrives at
				// 2000; lastSaveTime becomes 1000, and 1500 > 1000 keeps the change unsaved.
				if (filename != null && filename.equals(savingFilename))
				{
					// The time the save started, so changes made while it ran stay unsaved.
					lastSaveTime = saveStartTime;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Cleared before the pending load so a saveIfChanged triggered by it is not
					// blocked as a duplicate.
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						// loadFile already clears pendingFilename when it starts this load; the
						// next line also clears it when loadFile skipped the load because it was
						// already loading.
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else
				if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					if (filename != null && filename.equals(savingFilename))
					{
						broadcastCancelled(filename);
						savingFilename = "";

						if (pendingFilename != null && pendingFilename.length() > 0)
						{
							loadFile(pendingFilename);
							pendingFilename = "";
						}
					}
				}
				else if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					if (filename != null && filename.equals(savingFilename))
					{
						// broadcastError sends the generic error without naming the file that
						// failed to save.
						broadcastError();
						savingFilename = "";

						if (pendingFilename != null && pendingFilename.length() > 0)
						{
							loadFile(pendingFilename);
							pendingFilename = "";
						}
					}
				}
		}
	}

	/**
	 * Turns FileDownloader broadcasts into cache status changes, notifications and count updates.
	 * A broadcast is handled when its AUDIO_CACHE_FILENAME equals currentFilename or its URI is
	 * already in the current cache; otherwise only the forwarding to AudioCacheUpdater applies.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
			// enqueueDownload tags each request with currentFilename at that time, so after a
			// cache switch this is false for older requests.
			boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));

			if ("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");

					// Marking the URI pending here lets later result broadcasts for it pass the
					// isDownloadPending checks.
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					markPending(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					boolean isPending = false;

					if (isCurrentFilename || cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");

						// Pinned is set on completion and cleared again only by deleteCachedFile
						// in the shown code.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
						{
							// This autoplays the song when the file download has completed.

							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");

							if (pendingIntent != null)
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// ignore
								}
						}

						// Computed before the URI is removed from pendingDownloads below, since
						// removal would make isDownloadPending false.
						isPending = isCurrentFilename || isDownloadPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						// The count is taken back only for the current file's downloads or pending
						// ones, matching the requests that raised it.
						if (isPending)
						{
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								// true also removes the notification, including the last progress
								// shown.
								stopForeground(true);
							}
						}
					}

					// If the download belongs to another cache file, update that file

					if (!isCurrentFilename)
					{
						// Runs whenever the broadcast's cache file differs from the current one,
						// even if the URI was also found in the current cache above.
						String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");

						if (filename != null && filename.length() > 0 &&
						    fromUri != null && fromUri.length() > 0 &&
						    toPath != null && toPath.length() > 0)
						{
							// The new intent copies every extra of the downloader broadcast, so
							// its autoplay extras reach AudioCacheUpdater, whose SAVED broadcast
							// is handled by AudioCacheUpdaterReceiver below.
							Intent updaterIntent = new Intent("com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra(EXTRA_PREFIX + "KEY", fromUri);
							updaterIntent.putExtra(EXTRA_PREFIX + "PATH", toPath);

							// On Android O and later a service started this way must call
							// startForeground soon after, as the platform requires.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cache.contains(fromUri)))
				{
					long progressBytes = intent.getLongExtra(EXTRA_PREFIX + "PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra(EXTRA_PREFIX + "TOTAL_BYTES", 0L);

					String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");

					// Keeps only the part after the last separator: "/a/b/song.mp3" gives
					// "song.mp3", "C:\a\b.mp3" with no '/' gives "b.mp3", a path without
					// separators stays whole, and null gives "".
					String shortName = path;

					if (shortName != null)
					{
						int slashIndex = path.lastIndexOf('/');
						if (slashIndex < 0)
							slashIndex = path.lastIndexOf('\\');
						if (slashIndex >= 0)
							shortName = path.substring(slashIndex + 1);
					}
					else
						shortName = "";

					// Reuses the shared builder; enqueueDownload later resets the text to "" but
					// leaves the progress set here.
					Notification notification = getNotificationBuilder()
							.setContentText(shortName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id as startForeground, so it replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cache.contains(fromUri)))
				{
					// Unlike DOWNLOADED, a cancel sends no broadcast of its own; listeners learn
					// of it through the status change.
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

					if (isCurrentFilename || isDownloadPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cache.contains(fromUri)))
				{
					cache.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
					// A downloader message is forwarded together with the URI; without one, the
					// generic error names no file.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						errorIntent.putExtra(EXTRA_FILE, fromUri);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();

					if (isCurrentFilename || isDownloadPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results in two modes: loads started by mergeAndDeleteCache, flagged
	 * with EXTRA_MERGE_AND_DELETE, and plain loads started by loadFile, which are matched through
	 * currentFilename or loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						// Merge and delete the loaded file

						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// Acts only if a map is registered under filename; without one,
							// nothing happens for this broadcast.
							AudioCacheMap map = getCache(filename);

							if (map != null)
							{
								if (map != null)
								{
									// Propagate listeners from this cache to the merged cache
									map.deleteListener = cacheDeleteListener;
									map.statusListener = cacheStatusListener;

									// The loaded map takes in the current cache through merge,
									// replaces it, and is registered under currentFilename;
									// registerCache ignores an empty name.
									if (map != cache && cache != null)
										map.merge(cache);

									cache = map;

									registerCache(currentFilename, cache);
								}

								// Delete the merged cache file on a background thread; the result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public final void onFinished(boolean result)
										{
										}
									}).execute(path);

								// Mark this filename as not found
								markNotFound(AudioCacheService.this, filename);

								// Remove the loaded cache file from the cache map
								registerCache(filename, null);

								// Record the modification and broadcast the load
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFilename))
					{
						// Load action now, merging the potentially modified entries with loaded map
						switchToCache(filename, true);

						if (filename.equals(pendingFilename))
							pendingFilename = "";

						// Record the modification and broadcast the load
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFilename = "";
					}
				}
			}

			// Merge loads never set loadingFilename, so only a plain load in progress can match
			// here.
			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// In merge mode the missing file is recorded, so later merge requests for it are
				// skipped; a plain load in progress reports an error instead.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Merge-mode errors are ignored and not recorded, so a later mergeAndDeleteCache
				// call requests the same file again.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) && filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file; the
	 * entry arrives under the KEY extra and its file under PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");

				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");

					// Reads the autoplay extras from the updater's broadcast, not from any state
					// kept here.
					if (intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
					{
						// This autoplays the song when the file download has completed.

						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");

						if (pendingIntent != null)
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore
							}
					}

					// DOWNLOADED is broadcast in both branches; the count and the pending set
					// change only when the key was pending.
					if (isDownloadPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");

				// Cancel and error results send no broadcast of their own; they only release a
				// pending request's count.
				if (key != null && key.length() > 0 && isDownloadPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");

				if (key != null && key.length() > 0 && isDownloadPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads--;

					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// Receivers are registered last, after cache and its listener are set, so no result can
		// arrive before the map is ready.
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// A low-importance channel hidden on the lock screen, with no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel(
				NOTIFICATION_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_LOW);

			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);

			notificationManager.createNotificationChannel(mChannel);
		}

		// The status listener is attached here both to the map from the field initializer and to a
		// replacement.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
		cache.statusListener = cacheStatusListener;

		// Each receiver is created only when its field is null, so a receiver is never registered
		// twice.
		if (downloaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.tordator.lagu.djbadliar.fullbass.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.tordator.lagu.djbadliar.fullbass.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.tordator.lagu.djbadliar.fullbass.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Resetting the in-progress name means results for saves or loads requested before
				// registration are ignored.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loadFilter = new IntentFilter("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are removed first, so no result broadcast reaches a service being torn down;
	 * results of the final save requested below are therefore not received.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is set to null, since saveIfChanged saves that map under
		// currentFilename.
		saveIfChanged();

		if (cache != null)
		{
			// The map may stay in the static registry, so its listeners are cleared to stop it
			// calling back into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action is matched with equals on the intent's action.
		String action = intent.getAction();

		// If the call type is START, we have already done all necessary steps at onCreate().

		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to currentFilename: no EXTRA_FILENAME with
			// currentFilename "main" saves "main", and if both are empty saveCache does nothing.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// With EXTRA_ONLY_IF_CHANGED true and lastChangeTime 500 against lastSaveTime 900,
			// nothing is saved; without the extra the save always starts.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
				saveCurrentCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			loadFile(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// Uses the same extra keys that enqueueDownload puts on the FileDownloader intent.
			boolean autoplay = intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false);
			boolean overwrite = intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false);
			String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");

			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
			deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY: if the process is killed the system does not restart the service on
		// its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true requests onRebind for later binds.

		return true;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// A silent, ongoing notification that alerts only once and shows no time; the small icon
		// is the platform download icon.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);

		return notificationBuilder;
	}

	private void startDownloadForeground(Notification notification)
	{
		// Every enqueueDownload call that passes the pending check counts here. Calls that then
		// return early, because the file is already cached or storage is not writable, take
		// their count back before returning.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	final boolean isDownloadPending(String fromUri)
	{
		// Null-safe for both the set and the URI, since the set is null whenever nothing is
		// pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void markPending(String fromUri)
	{
		// Created on first use because it is set back to null each time it empties.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}

	private boolean hasUnsavedChanges()
	{
		// Timestamps in milliseconds. lastSaveTime is set only when the saver reports SAVED for
		// savingFilename, to the time that save started.
		return lastChangeTime > lastSaveTime;
	}

	public final boolean containsItem(String fromUri)
	{
		// These accessors read the current map and return false, "" or CacheItem.empty() once
		// onDestroy has set cache to null.
		return cache != null && cache.contains(fromUri);
	}

	public final boolean isDownloaded(String fromUri)
	{
		return cache != null && cache.isDownloaded(fromUri);
	}

	public final String getItemName(String fromUri)
	{
		return cache != null ? cache.getName(fromUri) : "";
	}

	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	public final String getFilePath(String fromUri)
	{
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean deleteCachedFile(final String fromUri)
	{
		// Acts only for a non-empty URI whose entry the map reports as downloaded and only while
		// storage is writable; otherwise returns false with no change.
		if (cache != null && fromUri != null && fromUri.length() > 0 && StorageHelper.isWritable() && cache.isDownloaded(fromUri))
		{
			final String filename = cache.getFilePath(fromUri);

			// With an empty recorded path the method still returns true but changes nothing.
			if (filename != null && filename.length() > 0)
			{
				File file = new File(filename);
				if (file.exists())
				{
					// Delete the file on a background thread.
					new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public final void onFinished(boolean result)
						{
							if (result)
							{
								cache.setPinned(fromUri, false);
								cache.setStatus(fromUri, CacheItem.Status.READY);

								broadcastDeleted(fromUri, filename);
							}
							else
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
						}
					}).execute(filename);
				}
				else
				{
					// A file already missing on disk only has its entry reset, with no DELETED
					// broadcast.
					cache.setPinned(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				}
			}

			return true;
		}

		return false;
	}

	public final boolean queueDownload(String fromUri)
	{
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * A pending URI returns true without counting again. Otherwise the request is counted first;
	 * then a cached file that still exists is reported as ALREADY_IN_CACHE with its count taken
	 * back, a writable store gets a FileDownloader request whose count stays held until a result
	 * arrives, and any other case takes the count back and returns false.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isDownloadPending(fromUri))
			return true;

		// The foreground notification is shown before any check, so every counted request holds
		// the service in the foreground until its result arrives, or until it returns early.
		startDownloadForeground(getNotificationBuilder().setContentText("").build());

		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Check if file already exists in cache

			if (!overwrite && cache.isDownloaded(fromUri))
			{
				String filename = cache.getFilePath(fromUri);

				if (new File(filename).exists())
				{
					cache.setStatus(fromUri, CacheItem.Status.READY);

					// Broadcast the fact that the file was already in the cache

					broadcastAlreadyInCache(fromUri, filename);

					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}

					return true;
				}
			}

			// Download only if the storage is writable

			if (StorageHelper.isWritable())
			{
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);

				// Try to ensure the cache directory exists

				File cacheDir = new File(cache.getDirectory());
				// Creates any missing directories; an existing directory is left as it is.
				cacheDir.mkdirs();

				String toPath = cache.createFilePath(fromUri);
				// Storing the new path first means getFilePath, and so the TO_PATH extra below,
				// return it.
				cache.setFilePath(fromUri, toPath);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
				downloadIntent.putExtra(EXTRA_PREFIX + "TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra(EXTRA_PREFIX + "ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", autoplay);
				// FileDownloaderReceiver compares this tag with currentFilename to decide whether
				// the result updates the current map or goes to AudioCacheUpdater.
				downloadIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					downloadIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
				// The downloader is always told not to overwrite; the overwrite parameter only
				// affects the cached-file check above.
				downloadIntent.putExtra(EXTRA_PREFIX + "OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(downloadIntent);

				markPending(fromUri);

				return true;
			}
		}

		// Reached for an empty or null URI, a null cache, or unwritable storage.
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}

		return false;
	}

	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.Status status = cache.getStatus(fromUri);

			// Only queued or downloading entries get a cancel request; the status and count change
			// later, when the downloader's CANCELLED broadcast is handled.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.tordator.lagu.djbadliar.fullbass.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_PREFIX + "FROM_URI", fromUri);
				cancelIntent.putExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
				// Tagged with the current cache file like the download request itself.
				cancelIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	public final void setItemPinned(String fromUri, boolean isPinned)
	{
		// These setters do nothing once onDestroy has cleared cache.
		if (cache != null)
			cache.setPinned(fromUri, isPinned);
	}

	public final void setItemStatusAt(String fromUri, int index, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatusAt(fromUri, index, status);
	}

	public final void setItemStatus(String fromUri, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(fromUri, status);
	}

	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	public final void setItemSize(String fromUri, int size)
	{
		if (cache != null)
			cache.setSize(fromUri, size);
	}

	// Save the cache
	private void saveCurrentCache(String filename)
	{
		// Always saves the service's current map, under whichever name the caller passes.
		saveCache(filename, cache);
	}

	/**
	 * Static and given a Context so the receivers can call it; example: file "old.cache" stores
	 * the boolean key "notfound_old.cache", written asynchronously by apply.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Merge a cache to the main cache and delete it
	public final void mergeAndDeleteCache(String filename)
	{
		// Expects a non-null filename, since length is called on it directly.
		if (filename.length() > 0)
		{
			boolean notFound = false;

			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + filename, false);
			}

			// Skips files already flagged as not found and the current file. The load does not set
			// loadingFilename, so it can run alongside a plain load, and its result is handled by
			// the merge branch of AudioCacheLoaderReceiver.
			if (!notFound && !filename.equals(currentFilename))
			{
				// Load the cache file first; once loaded it is merged and deleted.

				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	// Load file given filename
	final void loadFile(String filename)
	{
		// A second request for the name already loading is ignored; loadingFilename is cleared by
		// the loader receiver's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR handling for that name.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);

			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	// Saves the cache to disk
	private void saveCache(String filename, AudioCacheMap cacheMap)
	{
		// A save of the name already being saved is ignored; a different name replaces
		// savingFilename, so the earlier save's result no longer matches.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so getCache(filename) returns it
			// while the save runs.
			registerCache(filename, cacheMap);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			// Stamped when the save starts; the saver receiver copies it to lastSaveTime on
			// success.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	public final void switchCache(String filename)
	{
		// Expects a non-null filename. Switching to the current name does nothing; with a named
		// current file, its map is registered and saved, then replaced without merging; with an
		// empty current name, the new file's map takes in the existing entries; with no map at
		// all, it switches without merging.
		if (filename.length() > 0)
			if (cache != null)
			{
				if (filename.equals(currentFilename))
					return;

				if (currentFilename != null && currentFilename.length() > 0)
				{
					registerCache(currentFilename, cache);
					saveCurrentCache(currentFilename);
					switchToCache(filename, false);
				}
				else
					switchToCache(filename, true);
			}
			else
				switchToCache(filename, false);
	}

	private void switchToCache(String filename, boolean merge)
	{
		// A registered map is adopted at once, with this service's listeners; otherwise an empty
		// map is installed and registered, and a load is requested whose LOADED result merges into
		// it through switchToCache.
		AudioCacheMap entry = getCache(filename);
		if (entry == null)
		{
			cache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);

			loadFile(filename);
		}
		else
		{
			// Propagate listeners from this cache to the merged cache
			entry.deleteListener = cacheDeleteListener;
			entry.statusListener = cacheStatusListener;

			if (merge && cache != null && entry != cache)
				entry.merge(cache);

			cache = entry;
		}

		// Set last; loadFile does not read it, and the loader's result arrives later as a
		// broadcast and is compared with it then.
		currentFilename = filename;
	}

	// Registers a cache under the given filename, or removes it when the cache is null
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		// A null or empty name is ignored; a null map removes the entry instead of storing it.
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
				if (cache != null)
					cacheMaps.put(filename, cache);
				else
					cacheMaps.remove(filename);
		}
	}

	// Gets the registered cache
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);

		return null;
	}

	// Saves the cache if it has changed since the last save
	private void saveIfChanged()
	{
		// Saves under currentFilename, so while that is empty saveCache ignores the request and
		// the change stays unsaved.
		if (hasUnsavedChanges())
		{
			saveCache(currentFilename, cache);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		// The broadcast helpers below differ only in action and extras; each adds CATEGORY_DEFAULT
		// and sends through localBroadcastManager.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, unlike broadcastErrorMessage.
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same action as broadcastError, but with the message and the entry key, so listeners can
		// tell which entry failed.
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}
}
