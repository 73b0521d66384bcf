package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds playlists. With a context and a path it builds the empty skeleton that the playlist
 * manager expands; with an id and a name it builds the expanded list from the track arrays.
 */
public class PlaylistExpander {
	private volatile TaskState state = TaskState.PENDING;
	private Context context;
	private String id;
	private String name;
	private String description;
	private long creationTime;
	private int currentTrack = -1;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ExpandMode expandMode = ExpandMode.MANUAL;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String itemClass;

	public PlaylistExpander(Context context) {
		this.context = context;
		this.creationTime = System.currentTimeMillis();
	}

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @param path The playlist's folder and id, as "folder/id"
	 */
	public PlaylistExpander setPath(String path) {
		int slash = path.lastIndexOf('/');
		name = slash >= 0 ? path.substring(0, slash) : "";
		id = path.substring(slash + 1);
		return this;
	}

	public PlaylistExpander setContext(Context context) {
		this.context = context;
		return this;
	}

	public PlaylistExpander setExpandMode(ExpandMode expandMode) {
		this.expandMode = expandMode;
		return this;
	}

	public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * @param itemClass The activity class that shows one item
	 */
	public PlaylistExpander setItemClass(String itemClass) {
		this.itemClass = itemClass;
		return this;
	}

	public PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander with(long creationTime) {
		this.creationTime = creationTime;
		return this;
	}

	public PlaylistExpander with(int currentTrack) {
		this.currentTrack = currentTrack;
		return this;
	}

	public PlaylistExpander with(List<AudioItem> tracks) {
		this.tracks.clear();
		this.tracks.addAll(tracks);
		return this;
	}

	/**
	 * Adds one item per row of the arrays. A row whose file is already in the list replaces that
	 * item, so expanding again adds no duplicates. Missing titles, descriptions or types are null,
	 * and a missing type is a remote file.
	 */
	public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		state = TaskState.RUNNING;
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioSource.fromType(at(types, i)));
			int existing = -1;
			for (int j = 0; j < tracks.size() && existing == -1; j++) {
				if (files[i].equals(tracks.get(j).getUri())) {
					existing = j;
				}
			}
			if (existing != -1) {
				tracks.set(existing, item);
			} else {
				tracks.add(item);
			}
		}
		return this;
	}

	private static String at(String[] values, int index) {
		return values != null && index < values.length ? values[index] : null;
	}

	/**
	 * @return The playlist, or null if the expansion was cancelled
	 */
	public Playlist build() {
		if (isCancelled()) {
			return null;
		}
		Playlist playlist = new Playlist(id, name, description, creationTime, currentTrack, new ArrayList<AudioItem>(tracks));
		playlist.setRepeatMode(repeatMode);
		playlist.setShuffleMode(shuffleMode);
		state = TaskState.DONE;
		return playlist;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public void cancel() {
		state = TaskState.CANCELLED;
	}
}
