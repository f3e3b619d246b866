package com.tordator.lagu.djbadliar.fullbass;

import android.os.Environment;

final class StorageHelper
{
	private StorageHelper()
	{
	}

	/**
	 * True while external storage is mounted for reading and writing.
	 */
	static boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
