/*
 * Robolectric tests that open the tablet viewer on the 4-page issue through Viewers and drive it
 * with page buttons, flings, drags, taps, rotation and the page gallery. Each test checks which
 * pager index, slot view and scroll offset end up shown. In portrait every page has its own index,
 * while the middle slot holds pages 2 and 3 together; in landscape the viewer snaps to whole
 * spreads. Bitmap widths tell a thumbnail (60 px per page) from a downloaded page (300 px per
 * page). Opening offline leaves only the cover on disk, so later pages are fetched as the viewer
 * moves onto them.
 */
package at.apa.pdfwlclient;

import static at.apa.pdfwlclient.Viewers.bitmapWidth;
import static at.apa.pdfwlclient.Viewers.loading;
import static at.apa.pdfwlclient.Viewers.scrollUntil;
import static at.apa.pdfwlclient.Viewers.settle;
import static at.apa.pdfwlclient.Viewers.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.apa.pdfwlclient.views.image.zoom.DoubleImageZoomView;
import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;

import com.fenlavik.salzburgerwoche.Host;
import com.fenlavik.salzburgerwoche.xml.IssueImpl;
import com.selvivex.epaper.R;
import com.selvivex.epaper.model.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The tablet viewer on the 4-page issue: slot 0 holds the cover, slot 1 pages 2+3, slot 2 page 4. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletViewerTest {

	/**
	 * Casts to DoubleImageZoomView, so only views of the tablet viewer may be passed. An absent
	 * side prints as "-", so the cover slot reads "-+1" and the last slot of this issue "4+-".
	 */
	private static String pages(ImageZoomView z) {
		DoubleImageZoomView d = (DoubleImageZoomView) z;
		return (d.getLeftPage() == null ? "-" : d.getLeftPage().getNumber()) + "+" + (d.getRightPage() == null ? "-" : d.getRightPage().getNumber());
	}

	/** The page shown is slot's view, the current one, selected for its downloads. */
	private static void assertShown(TabletJPGViewerActivity v, int index, int slot, int scrollX) {
		// Several indexes can share one slot, so the scroll tells them apart: in portrait, indexes
		// 1 and 2 both show slot 1, at scrolls 790 and 1600.
		assertEquals(index, v.horizontalScrollView.getPageIndex());
		assertSame(view(v, slot), v.getImageZoomView());
		assertTrue(view(v, slot).isSelected());
		assertEquals(scrollX, v.horizontalScrollView.getScrollX());
	}

	@Test
	@Config(qualifiers = Viewers.TABLET_PORT)
	public void portraitShowsSinglePagesAndLoadsMissingOnesAtPriority() throws Exception {
		TabletJPGViewerActivity v = Viewers.open(TabletJPGViewerActivity.class, true);
		// Under the mdpi qualifier the status bar height takes the medium-density constant.
		assertEquals(BaseJPGViewerActivity.MED_DPI_STATUS_BAR_HEIGHT, BaseJPGViewerActivity.STATUSBAR_HEIGHT);
		ProgressBar loaded = (ProgressBar) v.findViewById(R.id.navbar_progress_bar);
		// Offline, only the cover is on disk, so 25 is one page of four.
		assertEquals(25, loaded.getProgress());
		assertEquals("-+1", pages(view(v, 0)));
		// The downloaded cover is 300 px wide, while its slot's view fills the 800 px portrait
		// width.
		assertEquals(300, bitmapWidth(view(v, 0)));
		assertEquals(800, view(v, 0).getWidth());

		v.nextPageButtonPressed(null);
		// scrollUntil stops right after the scroll step that shows slot 1's loading indicator,
		// before the looper can deliver the downloaded pages. The thumbnails are therefore still
		// visible: 120 px, twice the 60 px of one page's thumbnail asserted at the end.
		assertTrue(scrollUntil(v, () -> loading(v, 1)));
		assertEquals("2+3", pages(view(v, 1)));
		assertEquals(120, bitmapWidth(view(v, 1)));
		// The slot's third child is visible while loading and is checked hidden once the download
		// is done.
		assertEquals(View.VISIBLE, Viewers.slot(v, 1).getChildAt(2).getVisibility());
		Viewers.screenshot(v, "tablet-port-2-loading");
		// Waits up to 10 s of looper time for the indicator to go, then lets the scroll finish.
		// Both pages downloaded give 600 px, and three of four pages on disk give 75 progress.
		Host.idleUntil(() -> !loading(v, 1), 10000);
		settle(v);
		assertEquals(600, bitmapWidth(view(v, 1)));
		assertEquals(View.INVISIBLE, Viewers.slot(v, 1).getChildAt(2).getVisibility());
		assertEquals(75, loaded.getProgress());
		assertShown(v, 1, 1, 790);
		Viewers.screenshot(v, "tablet-port-2");

		// Page 3 lies in the same spread, so index 2 keeps slot 1 and only the scroll moves, from
		// 790 to 1600.
		v.nextPageButtonPressed(null);
		settle(v);
		assertShown(v, 2, 1, 1600);

		// Page 4 needs its own slot and download: a 60 px thumbnail first, 300 px after. With all
		// four pages on disk the progress bar is hidden.
		v.nextPageButtonPressed(null);
		assertTrue(scrollUntil(v, () -> loading(v, 2)));
		assertEquals(60, bitmapWidth(view(v, 2)));
		Host.idleUntil(() -> !loading(v, 2), 10000);
		settle(v);
		assertEquals(300, bitmapWidth(view(v, 2)));
		assertShown(v, 3, 2, 2440);
		assertEquals(View.INVISIBLE, loaded.getVisibility());
		Viewers.screenshot(v, "tablet-port-4");

		// Next on the last page changes nothing. Going back deselects each slot that is left.
		v.nextPageButtonPressed(null);
		settle(v);
		assertShown(v, 3, 2, 2440);
		v.previousPageButtonPressed(null);
		settle(v);
		assertShown(v, 2, 1, 1600);
		assertFalse(view(v, 2).isSelected());
		v.previousPageButtonPressed(null);
		v.previousPageButtonPressed(null);
		settle(v);
		assertShown(v, 0, 0, 0);
		assertFalse(view(v, 1).isSelected());
		// A positive dx drags left to right, towards earlier pages. On the cover it changes
		// neither the pager index nor the activity's page index.
		Viewers.fling(v, 600);
		assertShown(v, 0, 0, 0);
		assertEquals(0, v.getCurrentPageIndex());

		// Deselected, a view of one page shows that page's thumbnail.
		((DoubleImageZoomView) view(v, 2)).deselectImageView();
		assertEquals(60, bitmapWidth(view(v, 2)));
	}

	/** Page 2 to 3 stays on the spread, which must still get the images on their way to it. */
	@Test
	@Config(qualifiers = Viewers.TABLET_PORT)
	public void aMoveWithinTheSpreadKeepsItsDownloads() throws Exception {
		TabletJPGViewerActivity v = Viewers.open(TabletJPGViewerActivity.class, true);
		v.nextPageButtonPressed(null);
		assertTrue(scrollUntil(v, () -> loading(v, 1)));
		ImageZoomView spread = view(v, 1);
		// The second press comes before the downloads land, so the spread is still waiting for
		// them when it becomes index 2's view as well.
		v.nextPageButtonPressed(null);
		Host.idleUntil(() -> !loading(v, 1), 10000);
		settle(v);
		// still selected, so it took a downloaded page (300 px wide, or both: 600), not the 60 px
		// thumbnails; which of the two depends on how the downloads interleave
		assertTrue(spread.isSelected());
		assertTrue(bitmapWidth(spread) >= 300);
		assertShown(v, 2, 1, 1600);
	}

	@Test
	@Config(qualifiers = Viewers.TABLET_LAND)
	public void landscapeShowsSpreadsAndSwipesSnapOntoThem() throws Exception {
		TabletJPGViewerActivity v = Viewers.open(TabletJPGViewerActivity.class, false);
		assertEquals("-+1", pages(view(v, 0)));
		assertEquals(600, bitmapWidth(view(v, 0)));
		// In landscape the cover's slot spans the whole 1280 px screen, and all pages are on disk
		// because this opens online.
		assertEquals(1280, Viewers.slot(v, 0).getWidth());
		Viewers.screenshot(v, "tablet-land-1");

		// A negative dx drags right to left, forward to the spread of pages 2 and 3 at index 1.
		Viewers.fling(v, -600);
		assertShown(v, 1, 1, 1290);
		assertEquals("2+3", pages(view(v, 1)));
		assertEquals(600, bitmapWidth(view(v, 1)));
		Viewers.screenshot(v, "tablet-land-2-3");
		// A tap reaches the block under it on either page of the spread.
		View h = v.horizontalScrollView;
		// x 300 falls on the left page and x 1100 on the right page of the 1280 px spread. The 400
		// ms advance runs the looper's delayed posts before the bundle's news item is read, giving
		// ids 18 and then 22.
		Viewers.tap(h, 300, 600);
		Viewers.advance(400);
		assertEquals("18", ((NewsItem) v.getBundle().getSerializable("newsItem")).getUniqueId());
		Viewers.tap(h, 1100, 400);
		Viewers.advance(400);
		assertEquals("22", ((NewsItem) v.getBundle().getSerializable("newsItem")).getUniqueId());

		// Next from the spread skips index 2, which belongs to that spread, and lands on page 4
		// alone at index 3.
		v.nextPageButtonPressed(null);
		settle(v);
		assertShown(v, 3, 2, 2600);
		assertEquals("4+-", pages(view(v, 2)));

		// A slow drag back by 70% of the screen snaps onto the previous spread, 30% back again.
		Viewers.drag(h, 100, 300, 1000, 300, 2000);
		settle(v);
		assertShown(v, 1, 1, 1290);
		Viewers.drag(h, 400, 300, 784, 300, 2000);
		settle(v);
		assertShown(v, 1, 1, 1290);

		// From the cover, two forward flings reach index 3 via the spread, so the back fling on
		// the cover left the swipe handling intact.
		Viewers.fling(v, 600);
		assertShown(v, 0, 0, 0);
		// Swiping back on the cover stays there and leaves the next swipes intact.
		Viewers.fling(v, 600);
		assertShown(v, 0, 0, 0);
		Viewers.fling(v, -600);
		Viewers.fling(v, -600);
		assertShown(v, 3, 2, 2600);
	}

	@Test
	@Config(qualifiers = Viewers.TABLET_PORT)
	public void rotationKeepsThePage() throws Exception {
		TabletJPGViewerActivity v = Viewers.open(TabletJPGViewerActivity.class, false);
		v.nextPageButtonPressed(null);
		settle(v);
		v.nextPageButtonPressed(null);
		settle(v);
		assertShown(v, 2, 1, 1600);

		// Setting the qualifiers first makes the configuration change in rotate bring the viewer
		// up in landscape. There, index 2 still lies in slot 1's spread, but at the landscape
		// scroll of 1290.
		RuntimeEnvironment.setQualifiers("+land");
		TabletJPGViewerActivity land = rotate();
		assertShown(land, 2, 1, 1290);
		assertEquals("2+3", pages(view(land, 1)));
		Viewers.screenshot(land, "tablet-rotated-land");
		land.nextPageButtonPressed(null);
		settle(land);
		assertShown(land, 3, 2, 2600);

		// Back in portrait, index 3 returns to its portrait scroll of 2440.
		RuntimeEnvironment.setQualifiers("+port");
		TabletJPGViewerActivity port = rotate();
		assertShown(port, 3, 2, 2440);
	}

	/** On a 3-page issue the spread of pages 2 and 3 is the last one; moving on stays there. */
	@Test
	@Config(qualifiers = Viewers.TABLET_PORT)
	public void landscapeStaysOnTheLastSpreadOfAnOddIssue() throws Exception {
		// The first open downloads the 4-page issue. A second IssueImpl over the same directory
		// and key then drops page 4 and becomes the current issue, which the rotated landscape
		// viewer reads.
		Viewers.open(TabletJPGViewerActivity.class, false);
		IssueImpl three = new IssueImpl(Application.getDownloadDirectory(), Viewers.KEY);
		three.getSubIssues().get(0).getPages().remove(3);
		Application.getEpaperHandler().setCurrentIssue(three);
		RuntimeEnvironment.setQualifiers("+land");
		TabletJPGViewerActivity v = rotate();
		v.nextPageButtonPressed(null);
		settle(v);
		// With three pages, the spread of 2 and 3 is the last, so next stays at index 1. 1285 is
		// this issue's scroll for that spread, not the 1290 of the 4-page issue.
		assertShown(v, 1, 1, 1285);
		assertEquals("2+3", pages(view(v, 1)));
		v.nextPageButtonPressed(null);
		settle(v);
		assertShown(v, 1, 1, 1285);
	}

	private static TabletJPGViewerActivity rotate() {
		// The configuration change can yield a new activity, so the instance is read back from the
		// controller before it is made visible. Idling, 1000 ms of looper time and settle then let
		// its pages load and its scroll reach the kept page.
		Viewers.controller.configurationChange();
		TabletJPGViewerActivity v = (TabletJPGViewerActivity) Viewers.controller.get();
		Viewers.controller.visible();
		Host.idle();
		Viewers.advance(1000);
		settle(v);
		return v;
	}

	@Test
	@Config(qualifiers = Viewers.TABLET_PORT)
	public void pageGallerySlidesInAndGoesToATappedPage() throws Exception {
		TabletJPGViewerActivity v = Viewers.open(TabletJPGViewerActivity.class, false);
		// The container's top before opening. Sliding in raises it by the gallery's height, and
		// sliding out brings it back.
		int top = v.galleryContainer.getTop();
		v.galleryButton.performClick();
		// Five frames 100 ms apart, 500 ms in all, advance the slide animation.
		for (int i = 0; i < 5; i++) {
			Viewers.frame(v);
			Viewers.advance(100);
		}
		assertTrue(v.galleryAnimation.isMenuVisible());
		assertEquals(top - v.gallery.getHeight(), v.galleryContainer.getTop());
		Viewers.screenshot(v, "tablet-gallery");
		// There is one gallery item per page: the third shows number 3, and the cover's caption is
		// two spaces.
		assertEquals(4, v.gallery.getAdapter().getCount());
		View third = v.gallery.getChildAt(2);
		assertEquals("3", ((TextView) third.findViewById(R.id.numberTextView)).getText().toString());
		assertEquals("  ", ((TextView) v.gallery.getChildAt(0).findViewById(R.id.captionTextView)).getText().toString());

		// Tapping position 2, page 3, goes to index 2 in slot 1 and then slides the gallery out.
		v.gallery.performItemClick(third, 2, 2);
		settle(v);
		assertShown(v, 2, 1, 1600);
		for (int i = 0; i < 5; i++) {
			Viewers.frame(v);
			Viewers.advance(100);
		}
		assertFalse(v.galleryAnimation.isMenuVisible());
		assertEquals(top, v.galleryContainer.getTop());
	}
}
