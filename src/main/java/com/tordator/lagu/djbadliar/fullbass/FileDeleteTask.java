package com.tordator.lagu.djbadliar.fullbass;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread, then tells on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onFinished(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onFinished(result);
	}
}
