/*
 * Robolectric tests of the main kiosk screen in a phone and a tablet configuration, and of the
 * issue list that a tapped cover opens. Before each test, feeds() starts the stub feeds. Each test
 * then starts an activity through Host and polls with Host.idleUntil until the kiosk, adapter or
 * dialog it needs exists, and only then asserts. The private helpers find the cover flow, tab
 * titles, grid cell text and the banner WebView's last URL, so the tests compare plain values.
 * Connection-failure tests stop FeedServer and call Host.startFeeds again in a finally block, so
 * the feeds come back even when an assertion fails.
 */
package com.fenlavik.salzburgerwoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.fenlavik.salzburgerwoche.coverflow.CoverFlow;
import com.fenlavik.salzburgerwoche.xml.MagazineImpl;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.Kiosk;
import com.selvivex.epaper.model.Magazine;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.FeedServer;

/** Issue 3: the kiosk tabs on tablet and phone, and a magazine's issue list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	static final String PHONE = "w360dp-h640dp-xhdpi";
	static final String TABLET = "sw720dp-w1280dp-h800dp-land-mdpi";

	/**
	 * Runs before every test, so each test starts with the feeds served; the idle lets work queued
	 * by the start run before the test begins.
	 */
	@Before
	public void feeds() {
		Host.startFeeds();
		Host.idle();
	}

	private static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	/**
	 * The kiosk is non-null once the feed has been loaded, and the cover-flow assertions depend on
	 * it, so the helper waits up to 10000 ms for it.
	 */
	private static MainActivity_ startMain() {
		MainActivity_ activity = Host.start(MainActivity_.class, intent(MainActivity_.class));
		Host.idleUntil(() -> activity.getKiosk() != null, 10000);
		return activity;
	}

	private static CoverFlow coverFlow(Activity activity) {
		// The cover flow is the first child of the coverflow_content container; its adapter
		// arrives after the kiosk, hence the second wait of up to 5000 ms.
		CoverFlow coverFlow = (CoverFlow) ((ViewGroup) activity.findViewById(R.id.coverflow_content)).getChildAt(0);
		Host.idleUntil(() -> coverFlow.getAdapter() != null, 5000);
		return coverFlow;
	}

	/**
	 * The count is compared first, so an extra trailing tab fails even when every listed title
	 * matches.
	 */
	private static void assertTabs(ActionBar bar, String... titles) {
		assertEquals(titles.length, bar.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
		}
	}

	private static String title(View item) {
		return ((TextView) item.findViewById(R.id.grid_text)).getText().toString();
	}

	/**
	 * The banner is a WebView, and its shadow's last loaded URL shows which banner page the screen
	 * chose.
	 */
	private static String bannerUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.adWebView)).getLastLoadedUrl();
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletShowsCoverFlowSideListsAndBannerAndAdvancesUntilTouched() {
		MainActivity_ activity = startMain();
		assertTabs(activity.getSupportActionBar(), "Alle Ausgaben", "Meine Ausgaben");
		assertEquals("S A L Z B U R G E R   W O C H E", activity.getSupportActionBar().getTitle());

		CoverFlow coverFlow = coverFlow(activity);
		// On the tablet, the first six covers all belong to the "main" category; the secondary and
		// special magazines go to the side lists instead.
		for (int i = 0; i < 6; i++) {
			assertEquals("main", ((Magazine) coverFlow.getItemAtPosition(i)).getCategory());
		}
		LinearLayout secondary = (LinearLayout) activity.findViewById(R.id.fragment_main_secondary);
		LinearLayout special = (LinearLayout) activity.findViewById(R.id.fragment_main_special);
		assertEquals("Mittersiller Nachrichten", title(secondary.getChildAt(0)));
		assertEquals("Sonderbeilage", title(special.getChildAt(0)));
		assertEquals("http://ads.example/banner/kiosk.html", bannerUrl(activity));

		// Auto-advance: without any input, the selection must move on by exactly one within 6000
		// ms, and the title label must follow the newly selected magazine.
		int start = coverFlow.getSelectedItemPosition();
		Host.idleUntil(() -> coverFlow.getSelectedItemPosition() == start + 1, 6000);
		TextView title = (TextView) activity.findViewById(R.id.coverflow_title);
		assertEquals(((Magazine) coverFlow.getSelectedItem()).getTitle(), title.getText().toString());
		Host.screenshot(activity, "main-tablet");

		// An ACTION_DOWN touch on the cover flow stops the auto-advance, so after 3500 ms of
		// idling the position is still the one it had when touched.
		long now = SystemClock.uptimeMillis();
		coverFlow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		int touched = coverFlow.getSelectedItemPosition();
		Host.idleFor(3500);
		assertEquals(touched, coverFlow.getSelectedItemPosition());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneShowsThreeTabsAndKeepsTheSelectedTabOnRotation() {
		// The activity is built through a controller rather than Host.start because the test
		// recreates it later to simulate rotation.
		ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, intent(MainActivity_.class)).setup();
		Host.idleUntil(() -> controller.get().getKiosk() != null, 10000);
		MainActivity_ activity = controller.get();
		assertTabs(activity.getSupportActionBar(), "Ausgaben", "Specials", "Meine");
		for (int i = 0; i < 6; i++) {
			assertEquals("main", ((Magazine) coverFlow(activity).getItemAtPosition(i)).getCategory());
		}

		// The AUSGABEN fragment's executor runs the auto-advance; at least one active thread means
		// the cover flow is advancing before the tab switch.
		ThreadPoolExecutor ausgaben = (ThreadPoolExecutor) ((MainAbstractFragment) activity.getSupportFragmentManager().findFragmentByTag("AUSGABEN")).executor;
		assertTrue(ausgaben.getActiveCount() > 0);
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		Host.idle();
		// the left tab's auto-advance ends instead of polling on
		Host.idleUntil(() -> ausgaben.getActiveCount() == 0, 5000);
		CoverFlow specials = coverFlow(activity);
		// After switching to tab 1, the Specials cover flow holds the two non-main magazines in
		// feed order, and its switcher shows its second child.
		assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild());
		assertEquals("Mittersiller Nachrichten", ((Magazine) specials.getItemAtPosition(0)).getTitle());
		assertEquals("Sonderbeilage", ((Magazine) specials.getItemAtPosition(1)).getTitle());
		Host.screenshot(activity, "main-phone-specials");

		// After recreate, the new activity must still have tab 1 selected, with the SPECIALS
		// fragment visible rather than reset to the first tab.
		controller.recreate();
		Host.idle();
		assertEquals(1, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("SPECIALS").isVisible());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void coverClickOpensTheMagazinesIssuesNewestFirst() {
		MainActivity_ main = startMain();
		CoverFlow coverFlow = coverFlow(main);
		// The item click is given no view and position 6000; the issue list that it starts must
		// belong to Flachgauer Nachrichten.
		coverFlow.performItemClick(null, 6000, 6000);
		IssuesActivity_ activity = Host.startNext(IssuesActivity_.class, 5000);
		TextView latest = (TextView) activity.findViewById(R.id.issue_latest);
		GridView grid = (GridView) activity.findViewById(R.id.issue_gridView);
		Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000);

		assertEquals("Flachgauer Nachrichten", activity.getSupportActionBar().getTitle());
		assertEquals("http://ads.example/banner/flachgau.html", bannerUrl(activity));
		// the feed lists 10-04, 10-11, 09-27: the newest is the cover, the others follow newest first
		assertEquals(keyDate("swfn-2012-10-11"), latest.getText().toString());
		Adapter adapter = grid.getAdapter();
		assertEquals(Arrays.asList("swfn-2012-10-04", "swfn-2012-09-27"), Arrays.asList(key(adapter, 0), key(adapter, 1)));
		// getView(0) builds a fresh cell for the first listed issue; a foreground drawable on its
		// frame is the grey overlay for an issue that has not been downloaded.
		FrameLayout frame = (FrameLayout) adapter.getView(0, null, grid).findViewById(R.id.grid_grey_frame);
		assertNotNull("not downloaded, so greyed", frame.getForeground());
		// Waits until every visible cell has swapped the placeholder for its cover, so the
		// screenshot and the height checks see the final layout.
		Host.idleUntil(() -> grid.getChildCount() > 0 && coversShown(grid), 10000);
		Host.screenshot(activity, "issues-phone");
		// the other six issues of the feed: every cell lies within the height given to the grid
		assertEquals(6, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			assertTrue("cell " + i, grid.getChildAt(i).getBottom() <= grid.getHeight());
		}

		// The action bar shows home-as-up, and tapping home finishes the issue list.
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	/** An expanded grid is as tall as all its rows: five items in two columns lay out as three rows. */
	@Test
	@Config(qualifiers = PHONE)
	public void expandedGridLaysOutEveryRow() {
		// A bare Activity is used only as a context, which keeps the grid free of any app layout.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ExpandedGridView grid = new ExpandedGridView(activity, null);
		grid.setNumColumns(2);
		grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"1", "2", "3", "4", "5"}));
		// The width is exactly 720 and the height unspecified, so the grid reports its own full
		// height; it is then laid out at that height. Five children means no row was cut off: five
		// items in two columns make rows of 2, 2 and 1.
		grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		grid.layout(0, 0, 720, grid.getMeasuredHeight());
		assertEquals(5, grid.getChildCount());
	}

	/** Whether every cell shows its cover instead of the layout's placeholder. */
	private static boolean coversShown(GridView grid) {
		// Drawables from the same resource share one ConstantState, so identity with the
		// placeholder's state means the cell still shows the placeholder.
		Drawable.ConstantState placeholder = grid.getResources().getDrawable(R.drawable.gridimage).getConstantState();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.grid_image)).getDrawable().getConstantState() == placeholder) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds an IssueImpl with a null first argument from the key alone, so the expected date text
	 * is formatted the same way the app formats it.
	 */
	private static String keyDate(String key) {
		return new com.fenlavik.salzburgerwoche.xml.IssueImpl(null, key).getDate();
	}

	/**
	 * The grid's adapter items are maps whose "OBJECT" entry holds the IIssue; the key identifies
	 * which issue sits at each position.
	 */
	private static String key(Adapter adapter, int position) {
		return ((IIssue) ((Map<?, ?>) adapter.getItem(position)).get("OBJECT")).getKey();
	}

	/** Opens the issue list with the intent that IssuesActivity.start builds. */
	private static IssuesActivity_ openIssues(Magazine magazine) {
		return Host.start(IssuesActivity_.class, intent(IssuesActivity_.class).putExtra("magazine", magazine));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void bannerCodeFollowsTheMagazineTitle() {
		// A magazine built by hand with the Mittersill title and feed; unlike Flachgauer
		// Nachrichten, which gets flachgau.html, this title gets the general kiosk banner.
		MagazineImpl magazine = new MagazineImpl();
		magazine.setTitle("Mittersiller Nachrichten");
		magazine.setFeedUrl("http://feeds.example/tapps/feeds/epaper/mittersill.xml");
		IssuesActivity_ activity = openIssues(magazine);
		assertEquals("http://ads.example/banner/kiosk.html", bannerUrl(activity));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void issueFeedThatCannotBeLoadedOffersTheNoConnectionDialogOnTheCover() {
		MagazineImpl magazine = new MagazineImpl();
		magazine.setTitle("Flachgauer Nachrichten");
		// The feed URL is not served, so loading fails; the cover only gets a click listener
		// afterwards, and clicking it shows the no-connection message.
		magazine.setFeedUrl("http://feeds.example/tapps/feeds/epaper/missing.xml");
		IssuesActivity_ activity = openIssues(magazine);
		View cover = activity.findViewById(R.id.issue_coverImage);
		Host.idleUntil(cover::hasOnClickListeners, 10000);
		cover.performClick();
		assertEquals("Verbindung zum Server fehlgeschlagen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Waits for a dialog other than previous, so that a retry's second dialog is not mistaken for
	 * the first; with null, any dialog counts.
	 */
	private static AlertDialog awaitDialog(AlertDialog previous) {
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneNoConnectionDialogRetriesAndLeadsToMyIssues() {
		// With the feed server stopped, the kiosk cannot load; Retry (positive) fails again and
		// brings a second dialog, and the negative button leads to tab 2, the Meine tab, whose
		// fragment must be the MyIssuesFragment_ subclass.
		FeedServer.stop();
		try {
			MainActivity_ activity = Host.start(MainActivity_.class, intent(MainActivity_.class));
			AlertDialog first = awaitDialog(null);
			first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AlertDialog second = awaitDialog(first);
			assertNull(activity.getKiosk());
			second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.idle();
			assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
			assertSame(activity.getSupportFragmentManager().findFragmentByTag(MyIssuesFragment.TAG).getClass(), MyIssuesFragment_.class);
		} finally {
			Host.startFeeds();
		}
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletNoConnectionDialogReloadsTheKiosk() {
		// Here the feeds are restarted before the positive button is clicked, so the retry
		// succeeds and the kiosk fills the cover flow, with Flachgauer Nachrichten at position 6.
		FeedServer.stop();
		MainActivity_ activity;
		AlertDialog dialog;
		try {
			activity = Host.start(MainActivity_.class, intent(MainActivity_.class));
			dialog = awaitDialog(null);
		} finally {
			Host.startFeeds();
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> activity.getKiosk() != null, 10000);
		assertEquals("Flachgauer Nachrichten", ((Magazine) coverFlow(activity).getItemAtPosition(6)).getTitle());
	}

	/** The main tab's reload returns at once; the kiosk is downloaded off the UI thread and then shown. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletReloadDownloadsTheKioskInTheBackground() {
		// Right after reload() the kiosk is still the same instance, so reload does not block on
		// the download; a different instance must appear later.
		MainActivity_ activity = startMain();
		Kiosk before = activity.getKiosk();
		((MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG)).reload();
		assertSame(before, activity.getKiosk());
		Host.idleUntil(() -> activity.getKiosk() != before, 10000);
		assertEquals("Flachgauer Nachrichten", ((Magazine) coverFlow(activity).getItemAtPosition(6)).getTitle());
	}
}
