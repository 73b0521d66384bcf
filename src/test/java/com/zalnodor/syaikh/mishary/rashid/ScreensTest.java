/*
 * Robolectric tests for the list and episode screens. They check the play-mode preference and its
 * effect on Play, sharing from a row's context menu, and Up from the episode screen back to the
 * list. Both screens must show the background image, which assertShowsBackground checks. clickItem
 * picks a dialog entry by its label, so the tests work the same for the preference choice list and
 * the row context menu.
 */
package com.zalnodor.syaikh.mishary.rashid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 15-17: share, preferences and Up; and what both screens show. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	final Application app = RuntimeEnvironment.getApplication();
	AndroidHost host;

	@Before
	public void setUp() {
		host = new AndroidHost();
	}

	@Test
	public void preferencesKeepThePlayModeAndDownloadModeMakesPlayDownload() {
		Podcast10291 list = host.launch(Podcast10291.class);
		shadowOf(list).clickMenuItem(R.id.preferences);
		PodcastPreferences prefs = (PodcastPreferences) host.openNextActivity();
		ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
		// Before any choice, the play-mode summary reads Stream.
		assertEquals("Stream", mode.getSummary());

		// Tap the play mode, then "Download, then play" in its list
		ListView rows = prefs.getListView();
		// Row 0 of the preference list is the play mode; clicking it opens its choice dialog.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		clickItem(choices, "Download, then play");
		// The list posts its dismiss to the dialog's window, which Robolectric never attaches
		choices.dismiss();
		host.settle();
		assertEquals("Download, then play", mode.getSummary());
		// The choice is stored, so the static getter reads DOWNLOAD back from the app's
		// preferences.
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

		// Back to the list, open episode 2 and press Play: a download starts (then plays), no stream
		prefs.finish();
		host.settle();
		// Calling onListItemClick directly with position 1 opens episode 2.
		list.onListItemClick(list.getListView(), null, 1, 1);
		Podcast10291_Episode episode = (Podcast10291_Episode) host.openNextActivity();
		episode.findViewById(R.id.play).performClick();
		// In download mode, Play starts FileDownloader with the episode URI and AUTOPLAY true; the
		// null check below shows that no second (stream) service was started.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
		assertEquals("http://localhost:8765/episode2.wav", started.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.FROM_URI"));
		assertTrue(started.getBooleanExtra("com.zalnodor.syaikh.mishary.rashid.extra.AUTOPLAY", false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void shareOnRowTwoSendsEpisodeTwo() {
		Podcast10291 list = host.launch(Podcast10291.class);
		assertShowsBackground(list);
		list.getListView().getChildAt(1).performLongClick(); // the row's context menu
		// Settling lets the context menu dialog appear before its entries are read.
		host.settle();
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), "Share");
		Intent sent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The share text is "Listening to ", then the title, a space and the episode URI.
		assertEquals("Listening to Episode 2: Al-Ikhlas http://localhost:8765/episode2.wav",
			sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upOnTheEpisodeScreenReturnsToTheList() {
		Podcast10291 list = host.launch(Podcast10291.class);
		list.onListItemClick(list.getListView(), null, 1, 1);
		Podcast10291_Episode episode = (Podcast10291_Episode) host.openNextActivity();
		assertShowsBackground(episode);
		assertEquals(list.getTitle(), episode.getSupportActionBar().getTitle());
		assertTrue((episode.getSupportActionBar().getDisplayOptions() & com.actionbarsherlock.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// Home finishes the episode screen and starts the list with CLEAR_TOP, so the list already
		// on the stack is reused.
		shadowOf(episode).clickMenuItem(android.R.id.home);
		assertTrue(episode.isFinishing());
		Intent back = shadowOf(episode).getNextStartedActivity();
		assertEquals(Podcast10291.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	static void assertShowsBackground(Activity screen) {
		ImageView image = (ImageView) screen.findViewById(R.id.background_image);
		BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
		// getCreatedFromResId shows that the bitmap was decoded from the background resource
		// itself.
		assertEquals(R.drawable.podcast10291_background_image, shadowOf(drawable.getBitmap()).getCreatedFromResId());
	}

	/** Clicks the dialog's list entry with that title. */
	static void clickItem(AlertDialog dialog, String title) {
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			Object item = items.getItem(i);
			// Context-menu entries are MenuItems compared by title, and preference choices are
			// compared by String.valueOf; the first match is clicked, and the test fails if none
			// matches.
			if (title.equals(item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : String.valueOf(item))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		fail("no " + title + " in the dialog");
	}
}
