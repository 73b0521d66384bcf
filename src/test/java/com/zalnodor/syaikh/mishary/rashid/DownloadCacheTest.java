/*
 * Checks downloading, cancelling, deleting and the saved cache through the list and episode
 * screens, against a local HTTP server on port 8765. Each test gets a new host, that is a new
 * process. One test calls stop() and launches again, to check what the cache keeps across
 * processes. The helpers build a context menu by calling the screen's onCreateContextMenu, read
 * list rows and status text, and fetch the server's bytes directly for comparison.
 */
package com.zalnodor.syaikh.mishary.rashid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-14: download, download then play, cancel, delete, and the cache across runs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
	/**
	 * Every test URI starts with this. The tests expect a slow/ path to download slowly enough to
	 * cancel, missing.wav to fail, and page.html to carry a type the cache refuses.
	 */
	static final String SERVER = "http://localhost:8765/";
	/**
	 * Set only when this class started the server, so stopServer only ends a process it launched.
	 */
	static Process server;
	final Application app = RuntimeEnvironment.getApplication();
	AndroidHost host;

	/** .ci/run starts the stand-in server; a test run without it starts it here. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Polls up to 50 times, 200 ms apart, which is about 10 s in all. The process is started
		// only on the first failed check, and the loop ends as soon as the port accepts a
		// connection.
		for (int i = 0; i < 50 && !serverUp(); i++) {
			if (server == null) {
				server = new ProcessBuilder("python3", "stubs/podcast_server.py").inheritIO().start();
			}
			Thread.sleep(200);
		}
	}

	static boolean serverUp() {
		// A successful TCP connect is all that counts as up, and the socket is closed at once.
		try (Socket s = new Socket("localhost", 8765)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.destroy();
	}

	@Before
	public void setUp() {
		// A new host means a new process: the static playlist is cleared and every service is
		// built afresh.
		host = new AndroidHost();
	}

	@Test
	public void downloadFromEpisodeOptionsMenuShowsProgressThenDownloaded() throws Exception {
		Podcast10291_Episode episode = openEpisode(0);
		// Recorded before the download starts, so every intermediate status text is kept and not
		// just the final one.
		StringBuilder shown = recordStatus(episode);
		shadowOf(episode).clickMenuItem(R.id.download);
		host.settle();
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = SERVER + "episode1.wav";
		// (?s) lets .* cross the newlines that recordStatus puts between texts, so at least one
		// "Downloading X of Y" text must have appeared.
		assertTrue(shown.toString(), shown.toString().matches("(?s).*Downloading \\S.* of \\S.*"));
		assertEquals("Downloaded", status(episode));
		File file = new File(cache.getPath(uri));
		assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
		// The saved file must hold exactly the bytes the server sends for that URL.
		assertArrayEquals(fetch(uri), Files.readAllBytes(file.toPath()));
		// Once the file is downloaded, the row's menu offers Delete instead of Download.
		assertNull(contextItem(episode, 0, R.string.audio_context_menu_download));
		assertNotNull(contextItem(episode, 0, R.string.audio_context_menu_delete));
	}

	@Test
	public void downloadThenPlayFromListPlaysTheFile() {
		Podcast10291 list = host.launch(Podcast10291.class);
		list.onContextItemSelected(contextItem(list, 1, R.string.audio_context_menu_download_and_play));
		host.settle();
		// 200 ms covers the host's 50 ms prepare.
		host.advance(200); // the player prepares
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(new File(cache.getPath(SERVER + "episode2.wav")).exists());
		AudioService player = host.service(AudioService.class);
		assertEquals(1, player.getTrackIndex());
		assertTrue(player.isPlaying());
		// isPlayingLocal confirms that the player reads the cached file rather than the stream.
		assertTrue(player.isPlayingLocal());
	}

	@Test
	public void cancelDuringSlowDownload() throws Exception {
		String uri = SERVER + "slow/episode1.wav";
		// Written before the list screen launches, so the screen loads this one-item playlist.
		savePlaylist(uri);
		Podcast10291_Episode episode = openEpisode(0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		shadowOf(episode).clickMenuItem(R.id.download);
		// Cancel is only tested once the cache reports DOWNLOADING; waitFor polls for up to 5 s.
		assertTrue(host.waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING, 5000));
		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		host.settle();
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(uri));
		assertEquals("Download cancelled", status(episode));
		// Cancelling leaves no file behind and brings back the Download entry.
		assertFalse(new File(cache.getPath(uri)).exists());
		assertNotNull(contextItem(episode, 0, R.string.audio_context_menu_download));
	}

	@Test
	public void deleteRemovesFileToastsAndUnmarksRow() {
		Podcast10291 list = host.launch(Podcast10291.class);
		list.onContextItemSelected(contextItem(list, 0, R.string.audio_context_menu_download));
		host.settle();
		File file = new File(host.service(AudioCacheService.class).getPath(SERVER + "episode1.wav"));
		assertTrue(file.exists());
		assertTrue(row(list, 0).contains("Downloaded"));
		list.onContextItemSelected(contextItem(list, 0, R.string.audio_context_menu_delete));
		host.settle();
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(row(list, 0).contains("Downloaded"));
	}

	@Test
	public void downloadOnTheListIsKnownOnTheEpisodeScreen() {
		Podcast10291 list = host.launch(Podcast10291.class);
		list.onContextItemSelected(contextItem(list, 0, R.string.audio_context_menu_download));
		host.settle();
		// The episode screen asks the same single cache service instance, so the download made
		// from the list shows there too.
		Podcast10291_Episode episode = open(list, 0);
		assertNull(contextItem(episode, 0, R.string.audio_context_menu_download));
		assertNotNull(contextItem(episode, 0, R.string.audio_context_menu_delete));
	}

	@Test
	public void unknownUrlShowsError() throws Exception {
		savePlaylist(SERVER + "missing.wav");
		Podcast10291_Episode episode = openEpisode(0);
		shadowOf(episode).clickMenuItem(R.id.download);
		host.settle();
		// The status is also the assert message, so a failure shows what the screen said.
		assertTrue(status(episode), status(episode).startsWith("Error"));
		assertEquals(CacheStatus.ERROR, host.service(AudioCacheService.class).getStatus(SERVER + "missing.wav"));
	}

	@Test
	public void downloadAndPositionRememberedAcrossRuns() {
		String uri = SERVER + "episode3.wav";
		Podcast10291 list = host.launch(Podcast10291.class);
		// No settle is needed here, because open() reaches openNextActivity, which settles before
		// building the episode screen.
		list.onContextItemSelected(contextItem(list, 0, R.string.audio_context_menu_download));
		Podcast10291_Episode episode = open(list, 2);
		shadowOf(episode).clickMenuItem(R.id.download);
		host.settle();
		// Starts from 0 and returns the position saved at pause, about 1200 ms in.
		int position = resumeThenPause(episode, 0);
		// Another episode plays; opened again, this one shows its paused time and resumes there
		episode.onBackPressed();
		// Streaming row 1 makes another track current, so reopening row 2 must rely on the cache's
		// saved position.
		list.onContextItemSelected(contextItem(list, 1, R.string.audio_context_menu_stream));
		host.advance(500);
		position = resumeThenPause(open(list, 2), position);
		// The process ends, so launching again builds a new cache service that must read its saved
		// state back.
		host.stop();

		list = host.launch(Podcast10291.class);
		assertTrue(row(list, 2).contains("Downloaded"));
		assertFalse(row(list, 1).contains("Downloaded"));
		// The position saved before stop must survive the new process unchanged.
		assertEquals(position, host.service(AudioCacheService.class).getItemPosition(uri));
		episode = open(list, 0);
		assertEquals("Downloaded", status(episode));
		episode.onBackPressed();
		resumeThenPause(open(list, 2), position);
	}

	@Test
	public void unacceptableMimeTypeIsAnErrorAndKeepsNoFile() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = SERVER + "page.html";
		// download returns true once the request is taken; the refusal shows up during settle as
		// an ERROR status.
		assertTrue(cache.download(uri, false, false));
		host.settle();
		assertEquals(CacheStatus.ERROR, cache.getStatus(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(cache.isSaved(uri));
	}

	@Test
	public void switchCacheSavesTheCurrentCacheBeforeLoadingTheNext() {
		AudioCacheService cache = host.service(AudioCacheService.class);
		// A switch saves the loaded cache to its file first, then loads the next. So "x", set
		// under a.dat, is absent under b.dat and back once a.dat is loaded again.
		cache.switchCache("a.dat"); // none loaded: loads at once (a missing file is an empty cache)
		host.settle();
		cache.setItemState("x", 700, CacheStatus.DOWNLOADED);
		cache.switchCache("b.dat");
		host.settle();
		assertEquals("b.dat", cache.cacheFilename);
		assertFalse(cache.hasItem("x"));
		assertTrue(new File(app.getFilesDir(), "a.dat").exists());
		cache.switchCache("a.dat");
		host.settle();
		assertEquals(700, cache.getItemPosition("x"));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus("x"));
		assertTrue(new File(app.getFilesDir(), "b.dat").exists());
	}

	// Helpers

	Podcast10291_Episode openEpisode(int row) {
		return open(host.launch(Podcast10291.class), row);
	}

	Podcast10291_Episode open(Podcast10291 list, int row) {
		// Calls the screen's click handler directly, with the row as both position and id, then
		// builds the activity it started.
		list.onListItemClick(list.getListView(), null, row, row);
		return (Podcast10291_Episode) host.openNextActivity();
	}

	/** The screen shows the saved position and Play resumes there; pauses 1.2 s on and gives the position then saved. */
	int resumeThenPause(Podcast10291_Episode episode, int saved) {
		// With saved at 1150, for example, the bar shows 1150 and the time text shows "0:01".
		assertEquals(saved, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
		assertEquals(TimeFormatter.formatMillis(saved), ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
		episode.findViewById(R.id.play).performClick();
		host.advance(1200);
		// 1200 ms of play must add at least 1000, which leaves room for the 50 ms prepare.
		assertTrue(host.service(AudioService.class).getPosition() >= saved + 1000);
		episode.findViewById(R.id.pause).performClick();
		host.settle();
		return host.service(AudioCacheService.class).getItemPosition(episode.getCurrentUri());
	}

	/** The list saved earlier in the day, so the list screen loads it instead of the arrays. */
	void savePlaylist(String uri) throws Exception {
		AudioItem item = new AudioItem(uri, "Test episode", "", AudioSource.REMOTE);
		Playlist playlist = new Playlist("Podcast10291", "Podcast10291", "", 0, -1, Arrays.asList(item));
		// Written with PlaylistStore into the app-private file the list screen reads on launch.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast10291_playlist.json", Context.MODE_PRIVATE))) {
			new PlaylistStore(playlist).write(out);
		}
	}

	/** The entry with that title in the screen's context menu (for that list row), or null. */
	static MenuItem contextItem(Activity screen, int position, int titleId) {
		RoboMenu menu = new RoboMenu(screen);
		// A proxy makes a RoboMenu act as a ContextMenu. Methods declared on ContextMenu, such as
		// the header setters, return the proxy itself so calls can chain, and every Menu method
		// goes to the RoboMenu.
		ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
			new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
				method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
		// The target view is null; the menu info carries the row as both position and id.
		screen.onCreateContextMenu(contextMenu, null, new AdapterView.AdapterContextMenuInfo(null, position, position));
		String title = screen.getString(titleId);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as text, because menu titles are CharSequences, and the first
			// match wins.
			if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		}
		return null;
	}

	static String row(Podcast10291 list, int position) {
		ListView lv = list.getListView();
		// Builds a fresh row view from the adapter, so the result reflects the current state
		// without depending on what the ListView has laid out.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(android.R.id.text2)).getText().toString();
	}

	static String status(Podcast10291_Episode episode) {
		return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
	}

	static StringBuilder recordStatus(Podcast10291_Episode episode) {
		StringBuilder shown = new StringBuilder();
		((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			// Only afterTextChanged records, adding one line per change.
			public void afterTextChanged(android.text.Editable s) { shown.append(s).append('\n'); }
		});
		return shown;
	}

	static byte[] fetch(String uri) throws Exception {
		// Reads the file straight from the server, outside the app, so the saved copy can be
		// compared byte for byte.
		try (InputStream in = new URL(uri).openStream()) {
			return in.readAllBytes();
		}
	}
}
