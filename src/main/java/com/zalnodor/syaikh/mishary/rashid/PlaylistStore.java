/*
 * Turns a playlist's fields and tracks into one JSON object and back. A store is built from a
 * Playlist before write, or empty before read. write stamps the current time and marks the record
 * DONE, and read accepts only records with that mark, ending in state DONE or ERROR. state is
 * volatile so a CANCELLED set on another thread is seen by read, which then returns without
 * parsing.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a playlist as JSON in the app's private storage, with the time it was written
 * and its state.
 */
public class PlaylistStore {
	/**
	 * Starts PENDING. read sets RUNNING and may leave it there, as when openFileInput throws
	 * FileNotFoundException.
	 */
	volatile TaskState state = TaskState.PENDING;
	long timestamp; // when the list was written, in ms since the epoch

	String id;
	String name;
	String description;
	long creationTime;
	int currentIndex = -1;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	List<AudioItem> tracks = new ArrayList<AudioItem>();

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		id = playlist.getId();
		name = playlist.getName();
		description = playlist.getDescription();
		creationTime = playlist.getCreationTime();
		currentIndex = playlist.getCurrentIndex();
		repeatMode = playlist.getRepeatMode();
		shuffleMode = playlist.getShuffleMode();
		// A shallow copy of the track list, so later adds or removals on the playlist's list do
		// not change what write saves.
		tracks = new ArrayList<AudioItem>(playlist.getTracks());
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Writes the list and the current time as JSON.
	 */
	void write(DataOutputStream out) throws IOException {
		// Set before serializing, so the field keeps the new time even if the JSON step fails.
		timestamp = System.currentTimeMillis();
		try {
			JSONArray items = new JSONArray();
			for (AudioItem item : tracks) {
				items.put(new JSONObject()
					.put("uri", item.getUri())
					.put("title", item.getTitle())
					.put("description", item.getDescription())
					.put("type", item.getSource().getType()));
			}
			JSONObject json = new JSONObject()
				.put("timestamp", timestamp)
				.put("state", TaskState.DONE.name())
				.put("id", id)
				.put("name", name)
				.put("description", description)
				.put("creationTime", creationTime)
				.put("currentTrack", currentIndex)
				.put("repeatMode", repeatMode.name())
				.put("shuffleMode", shuffleMode.name())
				.put("tracks", items);
			// Encoded as UTF-8 to match the decoding in read.
			out.write(json.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			// Wrapped so callers only need to handle IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Reads a list written by write. A file that is not such a list leaves the state ERROR.
	 * @throws FileNotFoundException If there is no such file
	 */
	void read(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			// Stops at end of stream or on cancel; a chunk read just as the cancel lands is
			// dropped.
			for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Leaves the state CANCELLED and every field as it was.
		if (isCancelled()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// A missing or different state value marks the file unusable before any field is
			// touched.
			if (!TaskState.DONE.name().equals(json.optString("state"))) {
				state = TaskState.ERROR;
				return;
			}
			// Fields assigned before a later failure keep their new values even though the state
			// ends as ERROR.
			timestamp = json.getLong("timestamp");
			id = json.optString("id", null);
			name = json.optString("name", null);
			description = json.optString("description", null);
			creationTime = json.optLong("creationTime");
			// An unknown mode name makes valueOf throw IllegalArgumentException, caught below as
			// ERROR.
			repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			JSONArray items = json.getJSONArray("tracks");
			tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// Each track needs a uri; a missing type reaches fromType as an empty string.
				tracks.add(new AudioItem(item.getString("uri"), item.optString("title", null),
					item.optString("description", null), AudioSource.fromType(item.optString("type"))));
			}
			// Defaults to -1, meaning no current track, when the key is absent.
			currentIndex = json.optInt("currentTrack", -1);
			state = TaskState.DONE;
		} catch (JSONException | IllegalArgumentException e) {
			state = TaskState.ERROR;
		}
	}
}
