/*
 * Sets an audio item as a system sound on IntentService's worker thread, one intent at a time.
 * onHandleIntent reads the item, asset folder and sound type, copyAudio writes the audio to a
 * public folder, and the file is added to the media store and made the default for that type. Any
 * IOException or RuntimeException along the way becomes an ERROR broadcast carrying the exception
 * message, which may be null.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an episode as the ringtone, notification sound or alarm sound: copies its audio to the
 * matching public folder, adds it to the media store, makes it the default of that type, and
 * broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.AUDIO_FOLDER");
		// Defaults to the ringtone type when the extra is absent.
		int type = intent.getIntExtra("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			File file = copyAudio(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			// Guessed from the file name's extension; null when the extension is not known.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			// Only the flag matching the type is true; for a type outside the three, all are false
			// while the file still goes to the ringtones folder.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The returned row URI is what becomes the default sound on the next line.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | RuntimeException e) {
			result = new Intent("com.zalnodor.syaikh.mishary.rashid.SetRingtoneService.ERROR");
			result.putExtra("com.zalnodor.syaikh.mishary.rashid.extra.ERROR_MESSAGE", e.getMessage());
		}
		// Added to both the success and the error broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Copies the item's audio (from the assets for bundled and local items, otherwise from its
	 * URI) into the public folder for the ringtone type.
	 */
	private File copyAudio(AudioItem item, String folder, int type) throws IOException {
		String uri = item.getUri();
		InputStream in;
		// Bundled and local items are asset paths; with folder "audio" and uri "ep1.mp3" the asset
		// opened is "audio/ep1.mp3".
		if (item.isBundled() || item.isLocalFile()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + uri : uri);
		}
		else {
			in = new URL(uri).openStream();
		}
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
		                   : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
		                   : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// If the folder still does not exist, the FileOutputStream below throws and the result is
		// an ERROR broadcast.
		dir.mkdirs();
		// Named after the last path segment, e.g. "media/ep1.mp3" gives "ep1.mp3"; a uri without
		// '/' is used whole.
		File file = new File(dir, uri.substring(uri.lastIndexOf('/') + 1));
		// A file of the same name is overwritten.
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
		return file;
	}
}
