package com.zalnodor.syaikh.mishary.rashid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the app under Robolectric; the start and the tests use it.
 * <ul>
 * <li>{@code new AndroidHost()}: a new app process on a device with storage mounted. Registers the media info the device's decoder
 *   would give MediaPlayer (every source 4000 ms long, prepared after 50 ms).</li>
 * <li>{@code launch(Class)}: launches an activity as the launcher would, then settles.</li>
 * <li>{@code openNextActivity()}: launches the activity the app last started (null if none); the
 *   screen below pauses and stops. A screen that calls finish() closes and the one below resumes.</li>
 * <li>{@code service(Class)}: the service's one instance, created on its first start or bind.</li>
 * <li>{@code settle()}: hands started intents to their services' onStartCommand (binds get the
 *   service's onBind binder), delivers broadcasts and waits for the app's background threads until
 *   all is quiet (at most 10 s; the clock stands still). {@code waitFor(condition, ms)} does the
 *   same until the condition holds, busy or not.</li>
 * <li>{@code advance(ms)}: lets the clock run on (MediaPlayer plays, timers fire), settling.</li>
 * <li>{@code stop()}: the process ends (activities and services destroyed); a following
 *   {@code launch} starts a new run with new services, as a new process would.</li>
 * <li>{@code screenshot(activity, file)}: writes the screen as a PNG (GraphicsMode NATIVE).</li>
 * </ul>
 */
public class AndroidHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	// Binders already handed out per bind intent (filterEquals), as Android calls onBind once each
	private final Map<Intent.FilterComparison, Object> binds = new BindAnswers();
	// Robolectric also lists each bind as a started service; those are not handed to onStartCommand
	private final Map<Intent, Integer> bindsToSkip = new IdentityHashMap<>();
	private final Set<Thread> hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
	private int startId;

	public AndroidHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 50));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		newProcess();
		try {
			Field f = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
			f.setAccessible(true);
			f.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), binds);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Robolectric's bind table not found", e);
		}
	}

	/** Static state lives as long as the process; a new process starts without it. */
	private void newProcess() {
		Podcast10291_PlaylistManager.setPlaylist(null);
	}

	public <T extends Activity> T launch(Class<T> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return start(cls, intent);
	}

	public Activity openNextActivity() {
		settle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		return start(classOf(intent.getComponent()).asSubclass(Activity.class), intent);
	}

	/** As Android does: the screen below pauses, the new one comes up, then the one below stops. */
	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if (below != null) {
			below.pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		activities.add(controller);
		controller.setup();
		if (below != null) {
			below.stop();
		}
		settle();
		return controller.get();
	}

	/** A screen that called finish() goes; the one below it comes back. */
	private void closeFinished() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (!controller.get().isFinishing()) {
				continue;
			}
			boolean top = i == activities.size() - 1;
			activities.remove(i);
			if (top) {
				controller.pause();
				if (i > 0) {
					activities.get(i - 1).restart().resume();
				}
				controller.stop();
			}
			controller.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Waits until all is quiet (at most 10 s); false if it never was. */
	public boolean settle() {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		for (int quiet = 0; System.nanoTime() < end; sleep(5)) {
			quiet = pump() ? 0 : quiet + 1;
			if (quiet >= 3) {
				return true;
			}
		}
		return false;
	}

	/** Plays Android's part until the condition holds; false if that takes over ms. */
	public boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
		for (; System.nanoTime() < end; sleep(5)) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** One round of Android's part; true while anything is still busy. */
	private boolean pump() {
		boolean busy = deliverStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		closeFinished();
		busy |= deliverStartedServices();
		return busy || !shadowOf(Looper.getMainLooper()).isIdle() || !threadsWaiting();
	}

	public void advance(long ms) {
		for (long done = 0; done < ms; done += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Math.min(100, ms - done), TimeUnit.MILLISECONDS);
			pump();
		}
		settle();
	}

	/**
	 * The user leaves and the process ends: the screens close, then each service stops in turn
	 * (work its onDestroy starts is done first, by a new instance if need be).
	 */
	public void stop() {
		settle();
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			if (i == activities.size() - 1) {
				controller.pause().stop();
			}
			controller.destroy();
		}
		activities.clear();
		settle();
		for (int i = 0; i < 20 && !services.isEmpty(); i++) {
			String name = services.keySet().iterator().next();
			synchronized (this) {
				binds.clear();
			}
			services.remove(name).destroy();
			settle();
		}
		synchronized (this) {
			binds.clear();
			bindsToSkip.clear();
		}
		shadowOf(app).clearStartedServices();
		newProcess();
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Hands each started intent to its service's one instance, as Android would. */
	private boolean deliverStartedServices() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			synchronized (this) {
				Integer n = bindsToSkip.remove(intent);
				if (n != null) {
					if (n > 1) {
						bindsToSkip.put(intent, n - 1);
					}
					continue;
				}
			}
			ComponentName component = intent.getComponent();
			if (component == null) {
				// Android resolves an implicit intent through the manifest's intent filters
				ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
				if (info == null) {
					System.err.println("AndroidHost: no service takes " + intent);
					continue;
				}
				component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			}
			service(classOf(component).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
			delivered = true;
		}
		return delivered;
	}

	/**
	 * Robolectric's bind table: a bind to an app service gets that service's onBind binder
	 * (setComponentNameAndServiceForBindServiceForIntent), the service made on its first bind.
	 */
	private class BindAnswers extends HashMap<Intent.FilterComparison, Object> {
		@Override
		public Object getOrDefault(Object key, Object defaultValue) {
			Intent intent = ((Intent.FilterComparison) key).getIntent();
			if (intent.getComponent() != null) {
				synchronized (AndroidHost.this) {
					bindsToSkip.merge(intent, 1, Integer::sum);
				}
				if (!containsKey(key)) {
					Service service = service(classOf(intent.getComponent()).asSubclass(Service.class));
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
						intent.getComponent(), service.onBind(intent));
				}
			}
			return super.getOrDefault(key, defaultValue);
		}
	}

	/** True when every thread the app started waits for work (a looper, pool or timer). */
	private boolean threadsWaiting() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			ThreadGroup group = t.getThreadGroup();
			// The app's threads are in the main thread's group; the JVM's and Robolectric's are not
			if (t == Thread.currentThread() || hostThreads.contains(t) || group == null
				|| !Thread.currentThread().getThreadGroup().parentOf(group)) {
				continue;
			}
			Thread.State state = t.getState();
			if (state == Thread.State.TERMINATED || state == Thread.State.NEW) {
				continue;
			}
			if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED || !waitsForWork(e.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean waitsForWork(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			String m = frame.getClassName() + "." + frame.getMethodName();
			if (m.contains("nativePollOnce") || m.endsWith("ThreadPoolExecutor.getTask")
				|| m.startsWith("java.util.TimerThread") || m.contains("ForkJoinPool.awaitWork")) {
				return true;
			}
		}
		return false;
	}

	private static Class<?> classOf(ComponentName component) {
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no class for " + component, e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
