package at.apa.pdfwlclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;

import com.fenlavik.salzburgerwoche.DownloadManager;
import com.fenlavik.salzburgerwoche.Host;
import com.selvivex.epaper.model.IIssue;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.FeedServer;

/**
 * Opens a viewer as the app does (the issue downloaded by the DownloadManager, then startViewer)
 * and drives it: looper time, frames, touches.
 */
public final class Viewers {
	public static final String KEY = "swfn-2012-10-11";
	static final String PHONE = "w360dp-h640dp-xhdpi";
	static final String TABLET_PORT = "sw720dp-w1280dp-h800dp-port-mdpi";
	static final String TABLET_LAND = "sw720dp-w1280dp-h800dp-land-mdpi";

	/** The controller of the viewer last opened, for rotation. */
	static ActivityController<? extends BaseJPGViewerActivity> controller;

	private Viewers() {
	}

	/**
	 * Opens the 4-page issue in the viewer startViewer picks. Offline, the feed server is down
	 * while the viewer queues its pages, so only the cover (downloaded with the issue) is on disk;
	 * otherwise all pages are on disk when this returns.
	 */
	public static <T extends BaseJPGViewerActivity> T open(Class<T> type, boolean offline) throws Exception {
		return open(type, offline, issue -> {
		});
	}

	/** As open, with the downloaded issue handed to shape before the viewer reads it. */
	static <T extends BaseJPGViewerActivity> T open(Class<T> type, boolean offline, Consumer<IIssue> shape) throws Exception {
		Host.startFeeds();
		Host.idleUntil(() -> dm() != null, 10000);
		IIssue issue = null;
		for (IIssue i : dm().downloadMagazine("http://feeds.example/tapps/feeds/epaper/flachgau.xml")) {
			issue = i.getKey().equals(KEY) ? i : issue;
		}
		final int[] events = new int[2];
		dm().registerObserver(new DownloadManager.DefaultObserver() {
			@Override
			public void issueDownloaded(IIssue i) {
				events[0]++;
			}

			@Override
			public void error(Object source, Throwable e) {
				events[1]++;
			}
		});
		dm().downloadIssue(issue);
		Host.idleUntil(() -> events[0] == 1, 15000);
		shape.accept(issue);
		if (offline) {
			FeedServer.stop();
		}
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Application.getEpaperHandler().setCurrentIssue(issue);
		BaseJPGViewerActivity.startViewer(from, KEY);
		final Intent[] next = new Intent[1];
		Host.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		controller = Robolectric.buildActivity(type, next[0]).setup();
		T viewer = type.cast(controller.get());
		Host.idleUntil(() -> viewer.newMultiTouchListener != null, 5000);
		final IIssue opened = issue;
		if (offline) {
			Host.idleUntil(() -> events[1] >= opened.getNumberOfPages() - 1, 10000);
			Host.startFeeds();
		} else {
			Host.idleUntil(opened::fullyDownloaded, 10000);
		}
		advance(1500);
		frame(viewer);
		return viewer;
	}

	static DownloadManager dm() {
		return com.fenlavik.salzburgerwoche.Application.getInternalDownloadManager();
	}

	/** Runs the main looper for the given time on its clock (delayed posts, gesture timeouts). */
	static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws the window as a screen frame would (animations advance, pages are placed). */
	static void frame(Activity a) {
		View d = a.getWindow().getDecorView();
		ReflectionHelpers.setField(ReflectionHelpers.getField(d, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Lets the page scroll view finish its smooth scroll, frame by frame. */
	static void settle(BaseJPGViewerActivity v) {
		scrollUntil(v, () -> false);
		frame(v);
	}

	/**
	 * Runs the smooth scroll until cond holds, checked right after each scroll step, before the
	 * looper delivers anything the step started (e.g. a downloaded page).
	 */
	static boolean scrollUntil(BaseJPGViewerActivity v, BooleanSupplier cond) {
		for (int i = 0; i < 60; i++) {
			advance(20);
			v.horizontalScrollView.computeScroll();
			if (cond.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	static void screenshot(Activity a, String name) {
		frame(a);
		Host.screenshot(a, name);
	}

	static FrameLayout slot(BaseJPGViewerActivity v, int i) {
		return (FrameLayout) v.linearLayout.getChildAt(i);
	}

	static ImageZoomView view(BaseJPGViewerActivity v, int slot) {
		return (ImageZoomView) slot(v, slot).getChildAt(0);
	}

	static boolean loading(BaseJPGViewerActivity v, int slot) {
		return slot(v, slot).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	static int bitmapWidth(ImageZoomView z) {
		return z.getBitmap() == null ? 0 : z.getBitmap().getWidth();
	}

	static MotionEvent event(long down, long at, int action, float x, float y) {
		return MotionEvent.obtain(down, at, action, x, y, 0);
	}

	/** One finger from (x0, y0) to (x1, y1) in the given time, through the view's touch dispatch. */
	static void drag(View v, float x0, float y0, float x1, float y1, long millis) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x0, y0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(event(t, t + millis * i / 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
		}
		v.dispatchTouchEvent(event(t, t + millis, MotionEvent.ACTION_UP, x1, y1));
	}

	/** A horizontal fling across the middle of the view by dx pixels in 100 ms. */
	static void fling(BaseJPGViewerActivity v, float dx) {
		View h = v.horizontalScrollView;
		drag(h, h.getWidth() / 2 - dx / 2, h.getHeight() / 2, h.getWidth() / 2 + dx / 2, h.getHeight() / 2, 100);
		settle(v);
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
		v.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, x, y));
	}

	static void doubleTap(View v, float x, float y) {
		tap(v, x, y);
		advance(100);
		tap(v, x, y);
		advance(400);
	}

	/** Two fingers on a horizontal line through (cx, cy), their distance going from span0 to span1. */
	static void pinch(View v, float cx, float cy, float span0, float span1) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		for (int k = 0; k < 2; k++) {
			pp[k] = new MotionEvent.PointerProperties();
			pp[k].id = k;
			pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[k] = new MotionEvent.PointerCoords();
			pc[k].y = cy;
			pc[k].pressure = 1;
			pc[k].size = 1;
		}
		v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, cx - span0 / 2, cy));
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int i = 0; i <= 8; i++) {
			float span = span0 + (span1 - span0) * i / 8;
			pc[0].x = cx - span / 2;
			pc[1].x = cx + span / 2;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | second, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		v.dispatchTouchEvent(event(t, t + 220, MotionEvent.ACTION_UP, pc[0].x, cy));
		advance(400);
	}
}
