package com.zalnodor.syaikh.mishary.rashid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts under the host as the launcher starts it, its list screen titled with its name. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

	@Test
	public void launcherOpensListTitledWithAppName() {
		AndroidHost host = new AndroidHost();
		Podcast10291 list = host.launch(Podcast10291.class);
		assertEquals(list.getString(R.string.app_name), list.getSupportActionBar().getTitle().toString());
		host.stop();
	}
}
