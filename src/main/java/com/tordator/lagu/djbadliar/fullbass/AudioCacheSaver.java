package com.tordator.lagu.djbadliar.fullbass;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file in the
 * app's files, then broadcasts SAVED or ERROR with the file's name. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService
{
	static final String BROADCAST_PREFIX = "com.tordator.lagu.djbadliar.fullbass.AudioCacheSaver.broadcast.";

	/**
	 * The channel that AudioCacheService creates for its notifications.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that a cache file service shows while it runs in the foreground.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null)
			try
			{
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
