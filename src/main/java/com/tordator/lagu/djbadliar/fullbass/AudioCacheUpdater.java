package com.tordator.lagu.djbadliar.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one: SET_DOWNLOADED pins KEY
 * with its file at PATH in the cache named AUDIO_CACHE_FILENAME and saves that file, then
 * broadcasts SAVED or ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED = "com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_PREFIX = "com.tordator.lagu.djbadliar.fullbass.AudioCacheUpdater.broadcast.";

	private static final String EXTRA_PREFIX = AudioCacheService.EXTRA_PREFIX;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String result = "ERROR";
		try
		{
			// The registered map is the newest state of that cache; the file stands in for it
			// when none is registered.
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.setFilePath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(file);
			result = "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
