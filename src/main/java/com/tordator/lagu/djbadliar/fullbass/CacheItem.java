package com.tordator.lagu.djbadliar.fullbass;

import java.io.Serializable;

/**
 * One entry of an audio cache: a URI's file and where its download stands.
 */
public class CacheItem implements Serializable
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String name = "";
	public String path = "";
	public Status status = Status.READY;
	public boolean pinned;
	public int size;
	/**
	 * The position that the item was last given a status at.
	 */
	public int index;

	/**
	 * A new item that is in no cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
