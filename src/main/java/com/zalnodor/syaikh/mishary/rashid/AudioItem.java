package com.zalnodor.syaikh.mishary.rashid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: its URI, texts and source. Parcelable, so it travels in intents and
 * in saved instance state.
 */
public class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	private final AudioSource source;
	private String album;
	private String artist;
	private String date;
	private int duration; // seconds, 0 if unknown
	private boolean downloaded; // set when the cache holds this item's file

	public AudioItem(String uri, String title, String description, AudioSource source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source != null ? source : AudioSource.REMOTE;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public AudioSource getSource() {
		return source;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getDate() {
		return date;
	}

	/**
	 * @return The duration in seconds, or 0 if it is not known
	 */
	public int getDuration() {
		return duration;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isRemote() {
		return source == AudioSource.REMOTE || source == AudioSource.LIVE_STREAM;
	}

	public boolean isLiveStream() {
		return source == AudioSource.LIVE_STREAM;
	}

	public boolean isBundled() {
		return source == AudioSource.BUNDLED;
	}

	public boolean isLocalFile() {
		return source == AudioSource.LOCAL_FILE;
	}

	/**
	 * @return True for a remote file that is not a live stream
	 */
	public boolean isDownloadable() {
		return source == AudioSource.REMOTE && uri != null && uri.length() > 0;
	}

	/**
	 * @return True if the other item stands for the same episode: the same URI and source
	 */
	public boolean isSameItem(AudioItem other) {
		return other != null && source == other.source && (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(date);
		out.writeInt(duration);
		out.writeInt(downloaded ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), AudioSource.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.downloaded = in.readInt() != 0;
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
