/*
 * Streams one HTTP response at a time into a file on the IntentService's worker thread and reports
 * each step by local broadcast. onStartCommand runs on the main thread as each intent arrives and
 * records cancel requests in cancelledUris. onHandleIntent reads that set on the worker thread
 * before connecting, after each read and after the copy, so the two threads share it through a
 * concurrent set. Marks are keyed by source URI, so one cancel covers each request for that URI
 * queued ahead of it until the cancel intent itself reaches the worker and clears the mark.
 */
package com.tordator.lagu.djbadliar.fullbass;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 * A CANCEL request is acted on in onStartCommand, so it reaches a download that is queued or
 * running.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.tordator.lagu.djbadliar.fullbass.FileDownloader.action.CANCEL";
	static final String BROADCAST_PREFIX = "com.tordator.lagu.djbadliar.fullbass.FileDownloader.broadcast.";

	/**
	 * Shared with AudioCacheService, so the extras it puts on a request are read here under the
	 * same names. Because result copies the request's extras, every broadcast carries them under
	 * those names too.
	 */
	private static final String EXTRA_PREFIX = AudioCacheService.EXTRA_PREFIX;
	/**
	 * Caps PROGRESS at one broadcast per 250 ms. lastProgressTime starts at 0, so the first chunk
	 * read always sends one.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECS = 250;

	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded on arrival rather than when the worker reaches this intent. If it waited in the
		// queue, it would wait behind the very download it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelledUris.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// The downloads it cancelled were queued before it, so they are over now.
			cancelledUris.remove(fromUri);
			return;
		}
		// A queued request whose URI was cancelled is answered with CANCELLED without opening a
		// connection.
		if (cancelledUris.contains(fromUri))
		{
			broadcast(result("CANCELLED", intent));
			return;
		}
		broadcast(result("DOWNLOADING", intent));

		File toFile = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Integer division keeps only 200 to 299. For example, 304 / 100 is 3, so it throws,
			// and the catch below deletes the target and broadcasts ERROR.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String mimeType = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, with parameters cut and case lowered. For example,
			// "text/html; charset=utf-8" becomes "text/html", so entries in the refused list must
			// be lowercase to match.
			if (mimeType != null && refused != null && refused.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Refused MIME type " + mimeType);

			// The length is -1 when the server sends none, so TOTAL_BYTES is 0 for an unknown
			// length.
			long totalBytes = Math.max(connection.getContentLengthLong(), 0L);
			long progressBytes = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
			{
				byte[] buffer = new byte[8192];
				int count;
				// The mark is checked after every read. A cancel therefore stops the copy within
				// one 8192-byte buffer, and the chunk just read is not written.
				while ((count = in.read(buffer)) != -1 && !cancelledUris.contains(fromUri))
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS)
					{
						lastProgressTime = now;
						broadcast(result("PROGRESS", intent)
							.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
							.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
					}
				}
			}
			// A cancelled copy leaves a partial file, so it is deleted before CANCELLED is sent.
			if (cancelledUris.contains(fromUri))
			{
				toFile.delete();
				broadcast(result("CANCELLED", intent));
			}
			else
				broadcast(result("DOWNLOADED", intent));
		}
		catch (IOException e)
		{
			toFile.delete();
			broadcast(result("ERROR", intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private static Intent result(String name, Intent request)
	{
		// Receivers must list CATEGORY_DEFAULT in their filter, because every intent built here
		// carries it.
		return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
