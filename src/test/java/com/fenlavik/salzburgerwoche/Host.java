package com.fenlavik.salzburgerwoche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.FeedServer;

/**
 * The host's part under Robolectric: the feed stand-in, the loopers, activity starts and
 * screenshots. The download service is created by Robolectric (robolectric.bindRealServices).
 */
public final class Host {
	private Host() {
	}

	public static void startFeeds() {
		FeedServer.start(new File("stubs/feeds"));
	}

	/** Runs the main looper until cond holds, letting background threads work meanwhile. */
	public static void idleUntil(BooleanSupplier cond, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** Runs the main looper for the given real time. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		idleUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, created and resumed as the OS would. */
	public static <T extends Activity> T startNext(Class<T> expected, long timeoutMillis) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMillis);
		if (!next[0].getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("started " + next[0].getComponent().getClassName());
		}
		return start(expected, next[0]);
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	public static void screenshot(Activity activity, String name) {
		save(activity.getWindow().getDecorView(), name);
	}

	public static void screenshot(Dialog dialog, String name) {
		save(dialog.getWindow().getDecorView(), name);
	}

	/** Lays the view out at screen size, draws it and writes target/screens/name.png. */
	public static void save(View view, String name) {
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
