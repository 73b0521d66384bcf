package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and a status line telling whether it is playing and
 * whether the cache holds or is fetching its file.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private Playlist playlist;
	private CacheStore cacheStore; // where the rows read the download state, null if unbound

	public PlaylistAdapter(Context context, Playlist playlist, AudioCacheService cacheService) {
		this.context = context;
		this.playlist = playlist;
		this.cacheStore = cacheService;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void setCacheService(AudioCacheService cacheService) {
		setCacheStore(cacheService);
	}

	/**
	 * @param store The cache the rows read from, or null when the cache service is unbound
	 */
	public void setCacheStore(CacheStore store) {
		cacheStore = store;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
			: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		AudioItem item = getItem(position);
		((TextView)row.findViewById(android.R.id.text1)).setText(item != null ? item.getTitle() : "");
		((TextView)row.findViewById(android.R.id.text2)).setText(item != null ? describeStatus(position, item) : "");
		return row;
	}

	/**
	 * @return "Playing" or "Paused" for the current track, then "Downloaded" for a cached file, or
	 *   the state of a download under way, cancelled or failed
	 */
	private String describeStatus(int position, AudioItem item) {
		String text = "";
		PlayerState state = playlist.getPlayerState();
		if (position == playlist.getCurrentIndex() && (state == PlayerState.Playing || state == PlayerState.Paused)) {
			text = (state == PlayerState.Playing ? CacheStatus.PLAYING : CacheStatus.PAUSED).getLabel(context);
		}
		CacheStatus cacheStatus = null;
		if (cacheStore != null ? cacheStore.isSaved(item.getUri()) : item.isDownloaded()) {
			cacheStatus = CacheStatus.DOWNLOADED;
		} else if (cacheStore != null) {
			cacheStatus = cacheStore.getStatus(item.getUri());
			if (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
				&& cacheStatus != CacheStatus.CANCELLED && cacheStatus != CacheStatus.ERROR) {
				cacheStatus = null;
			}
		}
		if (cacheStatus != null) {
			text += (text.length() > 0 ? " · " : "") + cacheStatus.getLabel(context);
		}
		return text;
	}
}
