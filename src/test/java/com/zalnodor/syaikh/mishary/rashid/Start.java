package com.zalnodor.syaikh.mishary.rashid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as its users would, with AndroidHost playing Android's part (start the
 * podcast server first: python3 stubs/podcast_server.py). Launches the list screen, prints its
 * rows, taps row 2 and writes a PNG of each screen under target/.
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		Podcast10291 list = host.launch(Podcast10291.class);
		ListView rows = list.getListView();
		host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 10000);
		host.settle();

		System.out.println("== " + list.getSupportActionBar().getTitle());
		ListAdapter adapter = rows.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			System.out.println((i + 1) + ". " + texts(adapter.getView(i, null, rows)));
		}
		show(list, "target/start-list.png");

		if (adapter != null && adapter.getCount() > 1) {
			rows.performItemClick(rows.getChildAt(1), 1, adapter.getItemId(1));
			show(host.openNextActivity(), "target/start-episode.png");
		}
		host.stop();
	}

	private static void show(android.app.Activity screen, String png) throws Exception {
		if (screen != null) {
			AndroidHost.screenshot(screen, new File(png));
			System.out.println(screen.getClass().getSimpleName() + " screen: " + new File(png).getAbsolutePath());
		}
	}

	/** The texts a row shows, in order. */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) {
				sb.append(sb.length() > 0 ? "  |  " : "").append(text);
			}
		}
		return sb.toString();
	}
}
