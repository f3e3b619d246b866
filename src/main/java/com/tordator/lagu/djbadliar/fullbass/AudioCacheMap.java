package com.tordator.lagu.djbadliar.fullbass;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URI, least recently used first. Past its capacity the least recently used
 * item that is not pinned is dropped and its file deleted. A cache file holds the serialized map.
 */
public class AudioCacheMap implements Serializable
{
	/**
	 * Told when an item dropped from the map had a file, and whether the file was deleted.
	 */
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public transient AudioCacheApi.StatusListener statusListener;
	public transient DeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	static AudioCacheMap read(File file) throws IOException
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			return (AudioCacheMap) in.readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			throw new IOException(e);
		}
	}

	synchronized void write(File file) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(this);
		}
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			obtain(key).status = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	public void setStatusAt(String key, int index, CacheItem.Status status)
	{
		synchronized (this)
		{
			obtain(key).index = index;
		}
		setStatus(key, status);
	}

	public synchronized void setPinned(String key, boolean pinned)
	{
		obtain(key).pinned = pinned;
	}

	public synchronized void setSize(String key, int size)
	{
		obtain(key).size = size;
	}

	public synchronized void setFilePath(String key, String path)
	{
		obtain(key).path = path;
	}

	public String getFilePath(String key)
	{
		return getItem(key).path;
	}

	public String getName(String key)
	{
		return getItem(key).name;
	}

	/**
	 * True while the item is pinned with a file: downloaded items are pinned until deleted.
	 */
	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.pinned && item.path.length() > 0;
	}

	/**
	 * The folder on external storage that cached audio is downloaded to.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.tordator.lagu.djbadliar.fullbass/files/audio").getPath();
	}

	/**
	 * A path for the URI's file in the cache directory that no file has yet.
	 */
	public String createFilePath(String key)
	{
		String name = Integer.toHexString(key.hashCode()) + "_" + nameOf(key);
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists(); i++)
			file = new File(getDirectory(), i + "_" + name);
		return file.getPath();
	}

	/**
	 * Puts the other map's entries into this one, replacing entries for the same URI.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> entries;
		synchronized (other)
		{
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this)
		{
			items.putAll(entries);
			evict();
		}
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			item.name = nameOf(key);
			items.put(key, item);
			evict();
		}
		return item;
	}

	private void evict()
	{
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while (items.size() > capacity && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> entry = iterator.next();
			CacheItem item = entry.getValue();
			if (!item.pinned)
			{
				iterator.remove();
				File file = new File(item.path);
				if (item.path.length() > 0 && file.exists())
				{
					boolean deleted = file.delete();
					if (deleteListener != null)
						deleteListener.onDeleted(entry.getKey(), item.path, deleted);
				}
			}
		}
	}

	private static String nameOf(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		return name != null ? name : "";
	}
}
