package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episode list with its current track, repeat and shuffle modes and the player state
 * shared with AudioService. Built by PlaylistExpander, or rebuilt from a PlaylistStore.
 */
public class Playlist {
	private final String id;
	private final String name; // the folder that bundled and local items are read from
	private final String description;
	private final long creationTime;
	private final List<AudioItem> tracks;
	private int currentIndex;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, String name, String description, long creationTime, int currentIndex, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.creationTime = creationTime;
		this.tracks = tracks != null ? tracks : new ArrayList<AudioItem>();
		this.currentIndex = isValidIndex(currentIndex) ? currentIndex : -1;
	}

	/**
	 * Rebuilds a saved playlist
	 * @param store The store the playlist was read into
	 * @param context Unused, as the store holds everything
	 * @param flags Unused
	 */
	Playlist(PlaylistStore store, Context context, byte flags) {
		this(store.id, store.name, store.description, store.creationTime, store.currentIndex, store.tracks);
		repeatMode = store.repeatMode;
		shuffleMode = store.shuffleMode;
	}

	/**
	 * This app's list is always kept in a saved file, written after each expansion, so it is loaded
	 * (or, if there is none yet, expanded) rather than built in place.
	 */
	static boolean hasSavedPlaylist(Context context) {
		return true;
	}

	/**
	 * Prepares what playlists share before two are compared. They share nothing, so there is
	 * nothing to prepare.
	 */
	static void initialize() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * @return The folder under the assets that bundled and local items are read from
	 */
	public String getFolder() {
		return name;
	}

	List<AudioItem> getTracks() {
		return tracks;
	}

	public int size() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean hasItem(int index) {
		return getItem(index) != null;
	}

	/**
	 * @return The item at the index, or null for an invalid index
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	/**
	 * @return True if the index holds an item the player can play
	 */
	public boolean isPlayable(int index) {
		String uri = getItemUri(index);
		return uri != null && uri.length() > 0;
	}

	public int indexOfItem(AudioItem item) {
		return tracks.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < tracks.size(); i++) {
			if (uri.equals(tracks.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	int getCurrentTrack() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track. A track that ends (AUTOMATIC) is played again under ONE_TRACK, and
	 * the list wraps around under ALL_TRACKS; the user's NEXT (MANUAL) always moves on and wraps
	 * unless the repeat mode is OFF.
	 * @return True if there is a current track to play, false after the end of the list
	 */
	public boolean advance(AdvanceMode mode) {
		if (tracks.isEmpty()) {
			currentIndex = -1;
		} else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			// Play the same track again
		} else if (currentIndex + 1 < tracks.size()) {
			currentIndex++;
		} else {
			currentIndex = repeatMode == RepeatMode.OFF ? -1 : 0;
		}
		return currentIndex != -1;
	}

	/**
	 * Moves to the previous track, wrapping to the last one unless the repeat mode is OFF, in which
	 * case the first track stays current.
	 */
	public void moveToPrevious() {
		if (tracks.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex > 0) {
			currentIndex--;
		} else {
			currentIndex = repeatMode == RepeatMode.OFF ? 0 : tracks.size() - 1;
		}
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	/**
	 * @return True if the other list is this very list object
	 */
	public boolean isSameAs(Playlist other) {
		return other == this;
	}

	/**
	 * @return True if the other list refers to the same URLs, in the same order
	 */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null || other.tracks.size() != tracks.size()) {
			return false;
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameItem(other.tracks.get(i))) {
				return false;
			}
		}
		return true;
	}
}
