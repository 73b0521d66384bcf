/*
 * Robolectric tests that launch the podcast list activity through an AndroidHost and check which
 * episodes it shows. The choice depends on the saved playlist file in app storage, which
 * writeSaved seeds with a chosen timestamp to pick between loading it and expanding the built-in
 * three tracks again. Other tests check that refresh shows a spinner until the work settles, that
 * a missing playlist during expand ends in ERROR_EXPANDING, and that a tapped row opens the
 * matching episode screen. titles and refreshItemActionView read the results back from the
 * activity.
 */
package com.zalnodor.syaikh.mishary.rashid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-4: the episode list, its load / expand / save, refresh and opening an episode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file the tests seed and wait for; getFileStreamPath resolves the name inside the app's
	 * private files directory.
	 */
	final File saved = app.getFileStreamPath("Podcast10291_playlist.json");
	AndroidHost host;

	@Before
	public void setUp() {
		// Each test gets a new host, so activities launched in one test do not carry over into the
		// next.
		host = new AndroidHost();
	}

	@Test
	public void freshInstallShowsTheTrackArraysAndSavesThem() throws Exception {
		Podcast10291 list = host.launch(Podcast10291.class);
		assertEquals("Podcast 10291", list.getSupportActionBar().getTitle().toString());
		assertEquals("Episode 1: Al-Fatiha, Episode 2: Al-Ikhlas, Episode 3: An-Nas", titles(list));
		// The save can finish after launch returns, so the test polls for the file for up to 5000
		// ms before reading the status.
		assertTrue(host.waitFor(saved::exists, 5000));
		assertEquals(PlaylistStatus.SAVED, Podcast10291_PlaylistManager.readStatus(app));
	}

	@Test
	public void aSavedListUnderADayOldIsLoaded() throws Exception {
		// A timestamp of now is under a day old, so the list shows the saved single title instead
		// of the three built-in episodes.
		writeSaved(System.currentTimeMillis(), "Saved episode");
		assertEquals("Saved episode", titles(host.launch(Podcast10291.class)));
	}

	@Test
	public void aStaleOrUnreadableSavedListIsExpandedAgain() throws Exception {
		// 25 * 3600 * 1000 = 90,000,000 ms, which is one hour past a day (86,400,000 ms), so the
		// saved list is ignored and the three tracks return.
		writeSaved(System.currentTimeMillis() - 25 * 3600 * 1000L, "Saved episode");
		assertEquals(3, host.launch(Podcast10291.class).getListAdapter().getCount());
		// Stopping the first host's activity lets the second launch start again from the file.
		host.stop();

		// Truncated JSON cannot be parsed, so the launch falls back to the three expanded tracks.
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		assertEquals(3, host.launch(Podcast10291.class).getListAdapter().getCount());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerWhileItRuns() throws Exception {
		writeSaved(System.currentTimeMillis(), "Saved episode");
		Podcast10291 list = host.launch(Podcast10291.class);
		shadowOf(list).clickMenuItem(R.id.refresh);
		// Straight after the click, before settling, the refresh item carries an action view (the
		// spinner).
		assertNotNull(refreshItemActionView(list));
		host.settle();
		assertNull(refreshItemActionView(list));
		assertEquals(3, list.getListAdapter().getCount());
	}

	@Test
	public void expandWithNoPlaylistIsAnErrorThatHidesTheSpinner() throws Exception {
		Podcast10291 list = host.launch(Podcast10291.class);
		shadowOf(list).clickMenuItem(R.id.refresh);
		// Clearing the playlist after the click but before settle means the queued expand finds
		// nothing to expand.
		Podcast10291_PlaylistManager.setPlaylist(null); // the skeleton is gone before EXPAND runs
		host.settle();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast10291_PlaylistManager.readStatus(app));
		assertNull(refreshItemActionView(list));
	}

	@Test
	public void tappingTheSecondRowOpensThatEpisode() {
		Podcast10291 list = host.launch(Podcast10291.class);
		// Position 1 with id 1 is the second row, because rows count from zero.
		list.getListView().performItemClick(null, 1, 1);
		Podcast10291_Episode episode = (Podcast10291_Episode) host.openNextActivity();
		assertEquals("Episode 2: Al-Ikhlas", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("The second sample episode.", text(episode, R.id.description_text));
	}

	@Test
	public void anEpisodeScreenOpenedWithoutARowShowsNoTrack() {
		host.launch(Podcast10291.class);
		Podcast10291_Episode episode = host.launch(Podcast10291_Episode.class);
		assertNotNull(episode.audioCacheService);
		// With no row chosen, the episode screen has no track and its current URI is the empty
		// string.
		assertEquals("", episode.getCurrentUri());
	}

	private static String titles(Podcast10291 list) {
		ListAdapter adapter = list.getListAdapter();
		StringBuilder titles = new StringBuilder();
		// A null adapter gives an empty string; otherwise the titles are joined with ", " in row
		// order.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.append(i > 0 ? ", " : "").append(((AudioItem)adapter.getItem(i)).getTitle());
		}
		return titles.toString();
	}

	private static Object refreshItemActionView(Podcast10291 list) throws Exception {
		// refreshMenuItem is private, so it is read by reflection after setAccessible; the result
		// is null once the spinner is cleared.
		java.lang.reflect.Field field = Podcast10291.class.getDeclaredField("refreshMenuItem");
		field.setAccessible(true);
		return ((com.actionbarsherlock.view.MenuItem)field.get(list)).getActionView();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/** A one-episode list as the manager saves it, written at the given time. */
	private void writeSaved(long timestamp, String title) throws IOException {
		// The title is spliced into the JSON unescaped, so it must not contain quotes or
		// backslashes.
		String json = "{\"timestamp\":" + timestamp + ",\"state\":\"DONE\",\"id\":\"p\",\"name\":\"Podcast10291\","
			+ "\"tracks\":[{\"uri\":\"http://localhost:8765/episode1.wav\",\"title\":\"" + title + "\",\"type\":\"remote\"}]}";
		try (FileOutputStream out = new FileOutputStream(saved)) {
			out.write(json.getBytes("UTF-8"));
		}
	}
}
