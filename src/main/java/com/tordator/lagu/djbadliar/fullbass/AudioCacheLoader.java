package com.tordator.lagu.djbadliar.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers its map with AudioCacheService, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	static final String BROADCAST_PREFIX = "com.tordator.lagu.djbadliar.fullbass.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		if (file.exists())
			try
			{
				AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
				result = "LOADED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(BROADCAST_PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
