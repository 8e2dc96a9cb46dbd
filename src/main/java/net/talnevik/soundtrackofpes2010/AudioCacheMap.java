/*
 * Keeps one CacheItem per source URI in a hash map and flattens the whole map into a Parcel, so
 * AudioCacheSaver and AudioCacheLoader can store it as bytes. The setters create an item on first
 * use, but the getters never add one: an unknown URI yields a fresh default item that is not
 * stored. Only setItemStatus and setItemProgressStatus notify the single listener.
 */
package net.talnevik.soundtrackofpes2010;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief AudioCacheMap is a CacheStore that keeps its items in a map by URI.
 *        It is Parcelable, so it can be handed to the services that save and load it.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/**
	 * @brief A map that stands for no cache at all.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(final Parcel in)
		{
			final AudioCacheMap map = new AudioCacheMap();
			// The layout matches writeToParcel: a count, then for each item its URI, path, status
			// name, progress, and saved flag as 1 or 0; valueOf throws on an unknown status name.
			for (int count = in.readInt(); count > 0; count--)
			{
				final CacheItem item = new CacheItem();
				final String fromUri = in.readString();
				item.path = in.readString();
				item.status = CacheItem.CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.saved = in.readInt() != 0;
				map.items.put(fromUri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size)
		{
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	private Listener listener;

	/**
	 * @brief The item for {@code fromUri}, added if it is not known yet.
	 */
	private CacheItem item(final String fromUri)
	{
		// Lookup or insert, so a setter on an unknown URI starts from the defaults: empty path,
		// NONE, 0 percent, not saved.
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void statusChanged(final String fromUri, final CacheItem.CacheState status)
	{
		// Only one listener is held; setListener replaces it, and null turns notification off.
		if (listener != null)
			listener.onStatusChanged(fromUri, status);
	}

	@Override
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/net.talnevik.soundtrackofpes2010/cache").getPath();
	}

	@Override
	public CacheItem getItem(final String fromUri)
	{
		// A miss returns a new default item that is not stored, so changes made to it are not
		// kept; use the setters.
		return hasItem(fromUri) == true ? items.get(fromUri) : CacheItem.empty();
	}

	@Override
	public void setItemProgress(final String fromUri, final int percentFinished)
	{
		item(fromUri).progress = percentFinished;
	}

	@Override
	public void setItemProgressStatus(final String fromUri, final int percentFinished, final CacheItem.CacheState status)
	{
		item(fromUri).progress = percentFinished;
		// Progress is written before the status, so the listener, told on the status change, sees
		// the new percentage.
		setItemStatus(fromUri, status);
	}

	@Override
	public void setItemPath(final String fromUri, final String path)
	{
		item(fromUri).path = path;
	}

	@Override
	public void setItemStatus(final String fromUri, final CacheItem.CacheState status)
	{
		item(fromUri).status = status;
		// Notifies on every set, even when the status is unchanged.
		statusChanged(fromUri, status);
	}

	@Override
	public void setItemSaved(final String fromUri, final boolean saved)
	{
		item(fromUri).saved = saved;
	}

	@Override
	public void setListener(final Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean hasItem(final String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isInCache(final String fromUri)
	{
		// An unknown URI reads as not saved through the default item.
		return getItem(fromUri).saved;
	}

	@Override
	public CacheItem.CacheState getStatus(final String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public String getPath(final String fromUri)
	{
		return getItem(fromUri).path;
	}

	@Override
	public String getTempPath(final String fromUri)
	{
		// Example: path "/c/a.mp3" gives "/c/a.mp3.tmp".
		return getPath(fromUri) + ".tmp";
	}

	@Override
	public String createPath(final String fromUri)
	{
		// The URI's hash keeps files from different hosts apart; its last segment keeps the name readable.
		final String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// HashMap order may differ between writes, but CREATOR does not depend on order.
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			out.writeString(entry.getKey());
			out.writeString(entry.getValue().path);
			// Written by name so that valueOf can read it back.
			out.writeString(entry.getValue().status.name());
			out.writeInt(entry.getValue().progress);
			out.writeInt(entry.getValue().saved == true ? 1 : 0);
		}
	}
}
