package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

/**
 * Formats playback times ("m:ss", or "h:mm:ss" from an hour up) and download sizes.
 */
public class TimeFormatter {

	/**
	 * @param millis A time in milliseconds
	 */
	public static String formatMillis(long millis) {
		return formatSeconds(millis / DateUtils.SECOND_IN_MILLIS);
	}

	/**
	 * @param seconds A time in seconds
	 */
	public static String formatSeconds(long seconds) {
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%d:%02d", minutes, secs);
	}

	/**
	 * @param template A string with two placeholders: the bytes done and the total
	 */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String template) {
		return String.format(template, Formatter.formatFileSize(context, progressBytes), Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * @param template A string with one placeholder: the bytes done
	 */
	public static String formatBytes(Context context, long bytes, String template) {
		return String.format(template, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Scales a byte count to kilobytes, so that any file size fits a progress bar's int range.
	 */
	public static int scaleBytes(long bytes) {
		return (int) (bytes / 1024);
	}
}
