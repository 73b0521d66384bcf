/*
 * Drives the list screen and the episode screen through a host that plays Android's part, then
 * checks the AudioService state, the screens and the saved cache position after each step. A
 * receiver registered before launch records every state-change broadcast as a "state uri" string,
 * so tests can compare the exact sequence. Each track lasts 4000 ms and is prepared 50 ms after
 * the request. Advancing 100 or 200 ms therefore gets past Preparing, and 4200 ms gets past the
 * end of a track.
 */
package com.zalnodor.syaikh.mishary.rashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 5 to 9 (play, pause/stop, prev/next, repeat mode, go to current track) through the app's
 * screens, with the host's 4000 ms media, and the end-of-track and error rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EPISODE = "http://localhost:8765/episode";
	/**
	 * Each entry is the STATE extra, a space, then the current item's URI, or the text "null" when
	 * the broadcast carries no item.
	 */
	private final List<String> states = new ArrayList<>();
	private AndroidHost host;
	private Podcast10291 list;

	@Before
	public void launch() {
		// Registered before the host and the screen exist, so no state broadcast sent during
		// launch or during a test goes unrecorded.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AudioItem item = intent.getParcelableExtra("com.zalnodor.syaikh.mishary.rashid.extra.CURRENT_ITEM");
				states.add(intent.getStringExtra("com.zalnodor.syaikh.mishary.rashid.extra.STATE") + " " + (item != null ? item.getUri() : null));
			}
		}, filter("com.zalnodor.syaikh.mishary.rashid.broadcast.STATE_CHANGED"));
		host = new AndroidHost();
		list = host.launch(Podcast10291.class);
		// The list screen is only usable once its three-item playlist has loaded, the cache
		// service is bound and this playlist is the active one; the wait allows up to 10 s.
		assertTrue(host.waitFor(() -> list.playlist != null && list.playlist.size() == 3 && list.audioCacheService != null
			&& list.isCurrentPlaylistActive(), 10000));
	}

	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * The host keeps one instance per service class, so the episode screen binds this same
	 * AudioService.
	 */
	private AudioService service() {
		return list.audioService;
	}

	/** A row's context menu entry on the list screen (15 Play, 16 Pause, 17 Stop...). */
	private void contextMenu(int group, int row) {
		// Only the group and item ids are set: the tests pass the action group and the list row as
		// the item id.
		RoboMenuItem item = new RoboMenuItem();
		item.setGroupId(group);
		item.setItemId(row);
		list.onContextItemSelected(item);
		host.settle();
	}

	private Podcast10291_Episode openEpisode(int row) {
		// The row click starts the episode screen, openNextActivity builds it, and the wait covers
		// both of its service binds.
		shadowOf(list.getListView()).performItemClick(row);
		Podcast10291_Episode episode = (Podcast10291_Episode) host.openNextActivity();
		assertTrue(host.waitFor(() -> episode.audioService != null && episode.audioCacheService != null, 5000));
		return episode;
	}

	private void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	@Test
	public void playFromEpisodeScreenShowsPauseAndPosition() {
		Podcast10291_Episode episode = openEpisode(1);
		click(episode, R.id.play);
		// 200 ms is past the 50 ms prepare, so both Preparing and Playing have been recorded for
		// row 1's file, episode2.wav.
		host.advance(200);
		assertEquals(Arrays.asList("Preparing " + EPISODE + "2.wav", "Playing " + EPISODE + "2.wav"), states);
		assertTrue(service().isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		int before = episode.getSeekBar().getProgress();
		host.advance(2000);
		// Two more seconds of play move the bar by about 2000, and 1500 leaves room for timer
		// steps. About 2150 ms have been played by now, which formats as "0:02".
		assertTrue(episode.getSeekBar().getProgress() >= before + 1500);
		assertEquals("0:02", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void pauseResumeSeekRewindAndStop() {
		Podcast10291_Episode episode = openEpisode(0);
		click(episode, R.id.play);
		host.advance(1500);
		click(episode, R.id.pause);
		assertTrue(service().isPaused());
		int paused = service().getPosition();
		assertEquals(paused, episode.getSeekBar().getProgress());
		// Pausing saves the position in the cache service, so the episode's saved position equals
		// the player's.
		assertEquals(paused, list.audioCacheService.getItemPosition(EPISODE + "1.wav"));
		host.advance(1000);
		click(episode, R.id.play);
		host.advance(500);
		assertTrue(service().isPlaying());
		// Play resumes from the paused position. After 500 ms it is at least 400 ms further on,
		// and staying under 1000 shows that the 1000 ms spent paused was not counted.
		assertTrue(service().getPosition() >= paused + 400 && service().getPosition() < paused + 1000);
		SeekBar bar = episode.getSeekBar();
		bar.setProgress(3000);
		// The seek is sent when a drag ends, so the test calls the end-of-touch listener as a
		// user's release would.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		host.settle();
		assertTrue(service().getPosition() >= 3000);
		shadowOf(episode).clickMenuItem(R.id.rewind);
		host.settle();
		assertTrue(service().getPosition() < 100);
		shadowOf(episode).clickMenuItem(R.id.stop);
		host.settle();
		// Stop resets the position to 0 on the player, on the seek bar and in the cache entry
		// alike.
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals(0, service().getPosition());
		assertEquals(0, episode.getSeekBar().getProgress());
		assertEquals(0, list.audioCacheService.getItemPosition(EPISODE + "1.wav"));
	}

	@Test
	public void nextAndPrevFromListMoveTheCurrentTrack() {
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single); // does not hold NEXT and PREV
		click(list, R.id.play);
		host.advance(100);
		assertEquals(0, service().getTrackIndex());
		click(list, R.id.next);
		host.advance(100);
		assertEquals(1, list.playlist.getCurrentIndex());
		assertEquals(EPISODE + "2.wav", service().getCurrentItem().getUri());
		assertTrue(service().isPlaying());
		click(list, R.id.prev);
		assertEquals(0, list.playlist.getCurrentIndex());
		assertEquals(0, service().getTrackIndex());
	}

	@Test
	public void repeatModeFromMenuAndBoxIsKept() {
		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
		// The choice is stored in shared preferences under REPEAT_MODE, as the enum's name.
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.zalnodor.syaikh.mishary.rashid.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		// Each tap on the repeat box steps the mode: ALL_TRACKS goes to OFF, then OFF goes to
		// ONE_TRACK.
		click(list, R.id.indicator_repeat_box);
		assertEquals(RepeatMode.OFF, service().getRepeatMode());
		click(list, R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
	}

	@Test
	public void gotoCurrentTrackOpensThePlayingEpisode() {
		// Group 15 is Play, and this plays row 2, the third and last episode.
		contextMenu(15, 2);
		host.advance(100);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Podcast10291_Episode episode = (Podcast10291_Episode) host.openNextActivity();
		// currentTrack counts from zero while the label counts from one, so index 2 shows "3 of
		// 3".
		assertEquals(2, episode.currentTrack);
		assertEquals("3 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
	}

	@Test
	public void endOfLastTrackFollowsTheRepeatMode() {
		contextMenu(15, 2);
		// 4200 ms covers the 50 ms prepare and the 4000 ms track, so the last track ends; with
		// repeat off the player stops.
		host.advance(4200);
		assertEquals(PlayerState.Stopped, service().getState());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		contextMenu(15, 2);
		host.advance(4200);
		// With repeat all, the end of the last track wraps to index 0 and playback goes on.
		assertEquals(0, list.playlist.getCurrentIndex());
		assertTrue(service().isPlaying());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		contextMenu(15, 2);
		host.advance(100);
		// Cleared after the first 100 ms, so only the replay of the same track at its end is
		// recorded.
		states.clear();
		host.advance(4100);
		assertEquals(Arrays.asList("Preparing " + EPISODE + "3.wav", "Playing " + EPISODE + "3.wav"), states);
		assertEquals(2, service().getTrackIndex());
	}

	@Test
	public void playerErrorShowsInListStatusText() {
		// An IOException is registered for episode1.wav's data source, and its message is expected
		// in the list's title after "Error: ".
		ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE + "1.wav"), new IOException("Connection refused"));
		contextMenu(15, 0);
		assertEquals(PlayerState.Stopped, service().getState());
		assertEquals("Error: Connection refused", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
	}
}
