package com.zalnodor.syaikh.mishary.rashid;

/**
 * Where an item's audio comes from, given by its track type: a remote file, a file bundled in the
 * assets, a local file (also read from the assets) or a live stream.
 */
public enum AudioSource {
	REMOTE("remote"), BUNDLED("bundled"), LOCAL_FILE("local"), LIVE_STREAM("live");

	private final String type;

	AudioSource(String type) {
		this.type = type;
	}

	/**
	 * @return True for a live stream, which can be neither downloaded nor sought
	 */
	public boolean isLive() {
		return this == LIVE_STREAM;
	}

	/**
	 * @return The track type that names this source
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the source a track type names. An unknown or missing type is a remote file.
	 * @param type The track type, as in the track types array
	 */
	public static AudioSource fromType(String type) {
		for (AudioSource source : values()) {
			if (source.type.equalsIgnoreCase(type != null ? type.trim() : "")) {
				return source;
			}
		}
		return REMOTE;
	}
}
