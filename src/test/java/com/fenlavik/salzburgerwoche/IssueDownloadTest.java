/*
 * Drives the app's download manager, both from the issues screen and by direct calls, against the
 * feed server that serves stubs/feeds. The Gate observer records download events in the order they
 * arrive. It can also park the worker thread inside its first "bytes" or "P" event, so a test can
 * queue more requests while the worker is known to be busy and then release it through the latch.
 * The static helpers are reused by other tests: one puts a finished issue on disk, one opens the
 * issues screen, and others read the next started activity or the current notification.
 */
package com.fenlavik.salzburgerwoche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.fenlavik.salzburgerwoche.xml.IssueImpl;
import com.fenlavik.salzburgerwoche.xml.MagazineImpl;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Issue download from the issues screen, the notification's cancel, page downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IssueDownloadTest {
	/**
	 * This is the folder the feed server serves under feeds.example/tapps; onDisk copies from it
	 * directly, bypassing HTTP.
	 */
	static final String STUBS = "stubs/feeds/feeds.example/tapps/";

	DownloadManager dm;

	@Before
	public void setUp() {
		Host.startFeeds();
		Host.idle();
		dm = Application.getInternalDownloadManager();
	}

	/** Puts an issue on disk as a finished download would leave it: the ZIP's folder, cover, page 1. */
	static IssueImpl onDisk(String key, String folder) throws Exception {
		// The target folder is named by the key, while the source is any stub folder, so one stub
		// can fill several keys (AutoDeleteTest puts "sample-2pages" under dated keys).
		Path to = Application.getDownloadDirectory().toPath().resolve(key), from = Paths.get(STUBS + "issues/" + folder);
		// Files.walk visits each directory before its entries, and Files.copy of a directory
		// creates it empty, so every parent exists before its files are copied.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// This copy has no REPLACE_EXISTING, so it throws if the stub folder already holds
		// cover.jpg; createDirectories below tolerates an existing highres folder.
		Files.copy(Paths.get(STUBS + "img/flachgau.jpg"), to.resolve("cover.jpg"));
		Files.createDirectories(to.resolve("highres"));
		Files.copy(Paths.get(STUBS + "pages/a1.jpg"), to.resolve("highres/page1.jpg"));
		return new IssueImpl(Application.getDownloadDirectory(), key);
	}

	static IssuesActivity_ issuesOf(String feed) {
		MagazineImpl m = new MagazineImpl();
		m.setTitle("Flachgauer Nachrichten");
		m.setFeedUrl("http://feeds.example/tapps/feeds/epaper/" + feed + ".xml");
		IssuesActivity_ a = Host.start(IssuesActivity_.class,
				new Intent(RuntimeEnvironment.getApplication(), IssuesActivity_.class).putExtra("magazine", m));
		GridView grid = (GridView) a.findViewById(R.id.issue_gridView);
		// Waits up to 15 s for the grid's adapter, then lets the looper run another 300 ms of real
		// time before returning.
		Host.idleUntil(() -> grid.getAdapter() != null, 15000);
		Host.idleFor(300);
		return a;
	}

	/**
	 * Robolectric removes the intent it returns, so each started activity is seen once; null means
	 * none is pending.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The tests wait for null here as the sign that the downloads have stopped.
	 */
	static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	static IPage page(IIssue issue, int nr) {
		return issue.getPageForPageNumber("" + nr);
	}

	/** Records download events; holds the worker in its first "bytes" or "P" (priority) event until opened. */
	static class Gate extends DownloadManager.DefaultObserver {
		/**
		 * The list is written on the worker thread and read on the test thread; pages() locks it
		 * because streaming is not covered by the synchronized wrapper.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch open = new CountDownLatch(1);
		/**
		 * An empty holdAt matches neither "bytes" nor "P", so such a gate only records.
		 */
		final String holdAt;
		/**
		 * held is set before waiting and is volatile, so a test spinning on it sees that the
		 * worker has reached the hold point.
		 */
		volatile boolean held;
		/**
		 * The title is read from the notification during the first progress event, while it still
		 * describes the running download.
		 */
		volatile String title;
		int bytes;

		Gate(String holdAt) {
			this.holdAt = holdAt;
		}

		void hold(String at) {
			// The held flag makes only the first matching event wait; later ones, and any after
			// the latch opens, pass straight through.
			if (at.equals(holdAt) && !held) {
				held = true;
				try {
					// The wait ends after 30 s even if the latch is never opened, and an interrupt
					// is ignored, so the worker always carries on.
					open.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}

		public void bytesDownloaded(int diff, IPage page) {
			bytes += diff;
			events.add("bytes " + diff);
			if (title == null) {
				title = notification().extras.getString(Notification.EXTRA_TITLE);
			}
			hold("bytes");
		}

		public void pageDownloaded(IPage page) {
			// Pages are recorded by number, priority pages as "P" plus the number, and issues by
			// key; pages() drops the byte events and keeps this order.
			events.add(page.getNumber());
		}

		public void priorityPageDownloaded(IPage page) {
			events.add("P" + page.getNumber());
			hold("P");
		}

		public void issueDownloaded(IIssue issue) {
			events.add(issue.getKey());
		}

		List<String> pages() {
			synchronized (events) {
				return events.stream().filter(e -> !e.startsWith("bytes")).collect(Collectors.toList());
			}
		}
	}

	@Test
	public void tapDownloadsIssueAndOpensViewer() {
		Gate gate = new Gate("");
		dm.registerObserver(gate);
		IssuesActivity_ a = issuesOf("flachgau");
		GridView grid = (GridView) a.findViewById(R.id.issue_gridView);
		Host.screenshot(a, "issue4-download-1-before");
		// The grey frame of the first cell has a foreground before the download; its removal is
		// asserted at the end.
		assertNotNull(((FrameLayout) grid.getChildAt(0).findViewById(R.id.grid_grey_frame)).getForeground());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Host.idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Host.screenshot(progress, "issue4-download-2-progress");
		Intent[] viewer = new Intent[1];
		// The viewer intent only appears once the download has finished, so this waits up to 20 s.
		Host.idleUntil(() -> (viewer[0] = nextStarted()) != null, 20000);

		assertEquals("swfn-2012-10-04", viewer[0].getStringExtra("ISSUE_ID"));
		assertEquals("swfn-2012-10-04", Application.getEpaperHandler().getCurrentIssue().getKey());
		assertFalse(progress.isShowing());
		assertEquals("Lade Flachgauer Nachrichten 04.Oct 2012", gate.title);
		File dir = new File(Application.getDownloadDirectory(), "swfn-2012-10-04");
		// The ZIP's contents, the cover and the first high-resolution page must all be present.
		for (String f : new String[] {"cover.jpg", "pageinfo_android.xml", "jpg/icon2.jpg", "html/5", "highres/page1.jpg"}) {
			assertTrue(f, new File(dir, f).isFile());
		}
		Host.screenshot(a, "issue4-download-3-after");
		assertNull(((FrameLayout) grid.getChildAt(0).findViewById(R.id.grid_grey_frame)).getForeground());
		assertNotNull(((FrameLayout) grid.getChildAt(1).findViewById(R.id.grid_grey_frame)).getForeground());
	}

	@Test
	public void issueOnDiskOpensAtOnce() throws Exception {
		onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		IssuesActivity_ a = issuesOf("flachgau");
		a.findViewById(R.id.issue_coverImage).performClick();
		// No idling is needed: an issue already on disk starts the viewer inside the click, with
		// no dialog.
		assertEquals("swfn-2012-10-11", nextStarted().getStringExtra("ISSUE_ID"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadErrorShowsAlert() {
		IssuesActivity_ a = issuesOf("broken");
		a.findViewById(R.id.issue_coverImage).performClick();
		// ProgressDialog extends AlertDialog, so the second check skips the progress dialog and
		// waits for the real error alert.
		Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 20000);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.screenshot(alert, "issue4-download-error");
		assertEquals("Herunterladen der Ausgabendetails fehlgeschlagen", shadowOf(alert).getMessage());
		assertNull(nextStarted());
	}

	/** While the worker is busy with pages and one issue waits, tapping another asks; "Ja" drops them. */
	@Test
	public void tapWhileBusyAsksAndYesStopsDownloads() throws Exception {
		IssueImpl busy = onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		// The worker parks inside the first priority event for page 2, which keeps page 3 and the
		// issue waiting in the queue.
		Gate gate = new Gate("P");
		dm.registerPriorityObserver(gate);
		dm.downloadPage(page(busy, 2), true);
		dm.downloadPage(page(busy, 3), false);
		IssuesActivity_ a = issuesOf("flachgau");
		dm.downloadIssue(dm.downloadMagazine("http://feeds.example/tapps/feeds/epaper/flachgau.xml").get(0));

		GridView grid = (GridView) a.findViewById(R.id.issue_gridView);
		// Tapping another issue while the manager is busy shows the question dialog instead of
		// starting a download.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.screenshot(ask, "issue4-download-ask-cancel");
		assertEquals(a.getString(R.string.cancel_download), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The worker is released only after "Ja", so it resumes into a queue that has already been
		// dropped.
		gate.open.countDown();
		Host.idleUntil(() -> notification() == null, 10000);
		assertFalse(dm.isWorking());
		assertFalse(new File(busy.getHighresDirectory(), "page3.jpg").exists());
		assertFalse(new File(Application.getDownloadDirectory(), "swfn-2012-10-04/pageinfo_android.xml").exists());
		assertNull(nextStarted());
	}

	@Test
	public void notificationCancelStopsDownloads() throws Exception {
		IssueImpl issue = onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		Gate gate = new Gate("bytes");
		dm.registerObserver(gate);
		for (int nr = 2; nr <= 4; nr++) {
			dm.downloadPage(page(issue, nr), false);
		}
		Host.idleUntil(() -> gate.held, 10000);
		// The notification names the page currently loading; tapping it is meant to cancel.
		assertEquals("Lade Seite 2", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Drücken zum Abbrechen.", notification().extras.getString(Notification.EXTRA_TEXT));

		// The notification's content intent must resolve to the download service; passing it to
		// onStartCommand stands for that tap.
		Intent cancel = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(DownloadManager.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveService(cancel, 0).serviceInfo.name);
		dm.onStartCommand(cancel, 0, 1);
		gate.open.countDown();
		Host.idleUntil(() -> notification() == null, 10000);
		assertFalse(dm.isWorking());
		// Not even page 2, which was mid-transfer when cancelled, is reported as downloaded.
		assertEquals(Collections.emptyList(), gate.pages());
		for (int nr = 2; nr <= 4; nr++) {
			assertFalse(new File(issue.getHighresDirectory(), "page" + nr + ".jpg").exists());
		}
	}

	@Test
	public void downloadPageFetchesImageAndAdsWithProgress() throws Exception {
		IssueImpl issue = onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		Gate gate = new Gate("");
		dm.registerObserver(gate);
		dm.downloadPage(page(issue, 3), false);
		Host.idleUntil(() -> gate.pages().contains("3"), 10000);

		File image = new File(issue.getHighresDirectory(), "page3.jpg");
		assertEquals(Files.size(Paths.get(STUBS + "pages/a3.jpg")), image.length());
		// The progress diffs add up to exactly the file size, for example the size of a3.jpg.
		assertEquals(image.length(), gate.bytes);
		// The event before the last is a zero-byte progress report.
		assertEquals("bytes 0", gate.events.get(gate.events.size() - 2));
		assertTrue(new File(issue.getDirectory(), "ads/ad_3_portrait.jpg").isFile());
		assertTrue(new File(issue.getDirectory(), "ads/ad_3_landscape.jpg").isFile());
	}

	/** A priority page runs first, then the one it interrupted, then the waiting ones in order. */
	@Test
	public void priorityPageGoesAheadOfQueue() throws Exception {
		IssueImpl a = onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		IssueImpl b = onDisk("swfn-2012-10-04", "swfn-2012-10-04");
		Gate gate = new Gate("P");
		dm.registerObserver(gate);
		dm.registerPriorityObserver(gate);
		// Priority page 2 is held, so the next three requests all arrive while the worker is busy.
		dm.downloadPage(page(a, 2), true);
		Host.idleUntil(() -> gate.held, 10000);
		dm.downloadPage(page(a, 3), false);
		dm.downloadPage(page(b, 2), false);
		dm.downloadPage(page(a, 4), true);
		gate.open.countDown();
		Host.idleUntil(() -> gate.pages().size() == 5, 15000);
		// Events carry page numbers only, so the two issues' page 2 are told apart only by their
		// position: the queued pages follow in request order after the priority ones.
		assertEquals(Arrays.asList("P2", "P4", "P2", "3", "2"), gate.pages());
	}

	/**
	 * While busy, a request for the last issue's key (from another feed read) is not queued again;
	 * another key is. The ZIP unpacks under the issue's key, whichever file it came from.
	 */
	@Test
	public void downloadIssueQueuesKeyOnceAndUnpacksUnderKey() throws Exception {
		IssueImpl busy = onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		Gate gate = new Gate("P");
		dm.registerObserver(gate);
		dm.registerPriorityObserver(gate);
		dm.downloadPage(page(busy, 2), true);
		String feed = "http://feeds.example/tapps/feeds/epaper/flachgau.xml";
		// Two reads of the same feed give separate objects for the third issue; assertNotSame
		// checks that their key Strings are distinct instances, so queueing must compare keys by
		// value.
		IIssue first = dm.downloadMagazine(feed).get(2), again = dm.downloadMagazine(feed).get(2);
		assertNotSame(first.getKey(), again.getKey());
		dm.downloadIssue(first);
		dm.downloadIssue(again);
		dm.downloadIssue(dm.downloadMagazine(feed).get(0));
		gate.open.countDown();
		Host.idleUntil(() -> !dm.isWorking(), 15000);
		// The repeated key 2012-09-27 runs once; each issue reports page 1 and then its key.
		assertEquals(Arrays.asList("P2", "1", "swfn-2012-09-27", "1", "swfn-2012-10-04"), gate.pages());

		File dir = new File(Application.getDownloadDirectory(), "swfn-2012-09-27");
		for (String f : new String[] {"pageinfo_android.xml", "jpg/icon2.jpg", "html/9", "highres/page1.jpg"}) {
			assertTrue(f, new File(dir, f).isFile());
		}
		// The ZIP came from a file with another name, but nothing is left under that name and no
		// leftovers remain in the cache.
		assertFalse(new File(Application.getDownloadDirectory(), "sample-2pages").exists());
		assertEquals(0, Application.getCacheDirectory().list().length);
	}

	/** A priority page stops the running issue; the issue then runs again and is unpacked. */
	@Test
	public void issueStoppedForAPriorityPageIsUnpackedWhenRunAgain() throws Exception {
		IssueImpl busy = onDisk("swfn-2012-10-11", "swfn-2012-10-11");
		CountDownLatch running = new CountDownLatch(1), go = new CountDownLatch(1);
		// getDownloadPath signals that the worker has reached this issue, then blocks, so the
		// priority page is queued while the issue is certainly running.
		IssueImpl issue = new IssueImpl(Application.getDownloadDirectory(), "swfn-2012-10-04") {
			@Override
			public String getDownloadPath() {
				running.countDown();
				try {
					go.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return "http://feeds.example/tapps/issues/swfn-2012-10-04.zip";
			}
		};
		Gate gate = new Gate("");
		dm.registerObserver(gate);
		dm.downloadIssue(issue);
		assertTrue(running.await(10, TimeUnit.SECONDS));
		dm.downloadPage(page(busy, 2), true);
		go.countDown();
		// The issue's key is reported twice, once for the stopped run and once for the run after
		// the priority page.
		Host.idleUntil(() -> Collections.frequency(gate.pages(), "swfn-2012-10-04") == 2, 15000);
		assertTrue(new File(issue.getDirectory(), "pageinfo_android.xml").isFile());
		assertTrue(new File(issue.getHighresDirectory(), "page1.jpg").isFile());
	}
}
