package com.zalnodor.syaikh.mishary.rashid;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache in memory: one CacheItem per URI. It travels to the saver and back from the
 * loader as a Parcelable, and they keep it in a private file with write and read. The methods are
 * synchronized because the saver's thread may write a map that the main thread still changes.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * A shared empty map. AudioCacheService replaces it with a new map before any change.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the URI's item, adding a new one if the map has none.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The folder that Context.getExternalFilesDir(null) gives on the primary external storage.
	 */
	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalnodor.syaikh.mishary.rashid/files").getPath();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setItemState(String uri, int position, CacheStatus status) {
		itemFor(uri).position = position;
		setStatus(uri, status);
	}

	@Override
	public synchronized void setItemPosition(String uri, int position) {
		itemFor(uri).position = position;
	}

	@Override
	public synchronized void setSaved(String uri, boolean saved) {
		itemFor(uri).saved = saved;
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized String getItemSource(String uri) {
		return getItem(uri).source;
	}

	@Override
	public synchronized boolean isSaved(String uri) {
		return getItem(uri).saved;
	}

	@Override
	public synchronized int getItemPosition(String uri) {
		return getItem(uri).position;
	}

	@Override
	public synchronized CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	/**
	 * The listener hears of the change only when the status differs from the one stored.
	 */
	@Override
	public synchronized void setStatus(String uri, CacheStatus status) {
		CacheItem item = itemFor(uri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		itemFor(uri).path = path;
	}

	/**
	 * The file name is the URI without its scheme, each character other than a letter, digit, dot,
	 * dash or underscore made an underscore: http://localhost:8765/a/b.wav gives localhost_8765_a_b.wav.
	 */
	@Override
	public String createFilePath(String uri) {
		String name = uri.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheFolder(), name).getPath();
	}

	/**
	 * Writes every item to the cache file.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.source);
			out.writeUTF(item.path);
			out.writeInt(item.position);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.saved);
		}
	}

	/**
	 * Reads a map that write wrote.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = map.itemFor(in.readUTF());
			item.source = in.readUTF();
			item.path = in.readUTF();
			item.position = in.readInt();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.saved = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The map travels in a parcel as the bytes that write gives.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e); // writing to memory does not fail
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e); // the bytes came from writeToParcel
			}
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
