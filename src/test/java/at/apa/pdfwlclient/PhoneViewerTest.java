/*
 * Drives SmartphoneJPGViewerActivity on the phone configuration. The tests cover paging by drag
 * and buttons, loading of missing pages and the progress bar, the ad dialog, the small-screen
 * gallery, taps on blocks, and issues with one or two sub-issues. assertShown checks the page
 * index, the active zoom view and the scroll offset together.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.dialog.AdvertisementDialog;
import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;

import com.fenlavik.salzburgerwoche.Host;
import com.fenlavik.salzburgerwoche.xml.SubIssueImpl;
import com.selvivex.epaper.R;
import com.selvivex.epaper.model.NewsItem;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The phone viewer on the 4-page issue: one page per slot, page 3 carries an ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Viewers.PHONE)
public class PhoneViewerTest {

	/**
	 * Each slot is 720 px wide (360dp at xhdpi), so page n sits at scrollX 720 * n.
	 */
	private static void assertShown(SmartphoneJPGViewerActivity v, int index) {
		assertEquals(index, v.horizontalScrollView.getPageIndex());
		assertSame(view(v, index), v.getImageZoomView());
		assertEquals(720 * index, v.horizontalScrollView.getScrollX());
	}

	@Test
	public void pagesOneByOneAndLoadsMissingOnesAtPriority() throws Exception {
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, true);
		ProgressBar loaded = (ProgressBar) v.findViewById(R.id.navbar_progress_bar);
		// With 4 pages the bar counts 25 per loaded page: 25 now, then 50 and 75 as pages 1 and 2
		// load.
		assertEquals(25, loaded.getProgress());
		assertEquals(720, Viewers.slot(v, 0).getWidth());
		assertEquals(300, bitmapWidth(view(v, 0)));
		assertShown(v, 0);
		Viewers.screenshot(v, "phone-1");

		View h = v.horizontalScrollView;
		// 400 px left in 100 ms is a fast swipe onto page 1.
		Viewers.drag(h, 500, 600, 100, 600, 100);
		assertTrue(scrollUntil(v, () -> loading(v, 1)));
		// While page 1 is still loading, its view shows a 60 px wide bitmap; after loading it is
		// 300 px wide.
		assertEquals(60, bitmapWidth(view(v, 1)));
		Viewers.screenshot(v, "phone-2-loading");
		// Waits up to 10000 ms for loading to end before settling.
		Host.idleUntil(() -> !loading(v, 1), 10000);
		settle(v);
		assertEquals(300, bitmapWidth(view(v, 1)));
		assertEquals(50, loaded.getProgress());
		assertShown(v, 1);

		v.nextPageButtonPressed(null);
		assertTrue(scrollUntil(v, () -> loading(v, 2)));
		Host.idleUntil(() -> !loading(v, 2), 10000);
		settle(v);
		assertEquals(300, bitmapWidth(view(v, 2)));
		assertEquals(75, loaded.getProgress());
		assertShown(v, 2);

		v.previousPageButtonPressed(null);
		settle(v);
		assertShown(v, 1);
		// A fast drag to the right goes back one page, and the page it leaves is no longer
		// selected.
		Viewers.drag(h, 100, 600, 500, 600, 100);
		settle(v);
		assertShown(v, 0);
		assertFalse(view(v, 1).isSelected());
	}

	@Test
	public void anAdPageShowsTheAdWhichLinksAndClosesItself() throws Exception {
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, false);
		// The first step reaches page index 1, which shows no ad.
		v.nextPageButtonPressed(null);
		settle(v);
		assertFalse(ShadowDialog.getLatestDialog() instanceof AdvertisementDialog);
		// The second step reaches page index 2, the third page, which carries the ad.
		v.nextPageButtonPressed(null);
		long shown = System.currentTimeMillis();
		settle(v);
		assertShown(v, 2);
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad instanceof AdvertisementDialog);
		assertTrue(ad.isShowing());
		ImageView image = (ImageView) ad.findViewById(R.id.advertisment_imageview);
		// The ad image is 300 x 420.
		assertEquals(300, image.getDrawable().getIntrinsicWidth());
		assertEquals(420, image.getDrawable().getIntrinsicHeight());
		Host.screenshot(ad, "phone-ad");

		// Clicking the ad starts an ACTION_VIEW intent with the ad's link.
		image.performClick();
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://newspaper.example/aktion.html", link.getDataString());
		// Waits up to 15000 ms for the ad to close itself, which must happen no earlier than 9500
		// ms after the page was reached.
		Host.idleUntil(() -> !ad.isShowing(), 15000);
		assertTrue(System.currentTimeMillis() - shown >= 9500);
	}

	/** A small screen hides the page gallery; its layout retry ends with the viewer. */
	@Test
	@Config(qualifiers = "w320dp-h426dp-small-ldpi")
	public void aSmallScreenHidesTheGalleryAndItsRetryEndsWithTheViewer() throws Exception {
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, false);
		assertEquals(View.GONE, v.galleryContainer.getVisibility());
		// The gallery's layout retry is still pending on its handler until the activity is
		// destroyed.
		assertTrue(v.galleryHandler.hasMessagesOrCallbacks());
		// Destroying the activity removes the pending retry.
		Viewers.controller.pause().stop().destroy();
		assertFalse(v.galleryHandler.hasMessagesOrCallbacks());
	}

	/** A tap on a block reaches showArticle; a tap beside the blocks opens nothing. */
	@Test
	public void aTapOnABlockOpensItsArticle() throws Exception {
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, false);
		View h = v.horizontalScrollView;
		// The cover fills the width (2.4 px per page px) from y 62; block 17 covers page y 40-190.
		Viewers.tap(h, 360, 900);
		// After the double-tap wait, a tap at y 900 maps to page y (900 - 62) / 2.4 ≈ 349, outside
		// block 17, and opens nothing.
		Viewers.advance(400);
		assertTrue(v.getBundle().isEmpty());
		Viewers.tap(h, 360, 300);
		// Right after the tap the bundle is still empty; a single tap only counts once the
		// double-tap time has passed.
		assertTrue(v.getBundle().isEmpty());
		Viewers.advance(400);
		// y 300 maps to (300 - 62) / 2.4 ≈ 99, inside block 17's range of 40 to 190.
		assertEquals("17", ((NewsItem) v.getBundle().getSerializable("newsItem")).getUniqueId());
		Dialog article = ShadowDialog.getLatestDialog();
		assertTrue(article.isShowing());
	}

	@Test
	public void anIssueOfOnePageOpensOnIt() throws Exception {
		// The page list is cut to one entry before the viewer opens.
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, false, i -> i.getSubIssues().get(0).getPages().setSize(1));
		assertEquals(1, v.linearLayout.getChildCount());
		assertShown(v, 0);
		assertEquals(300, bitmapWidth(view(v, 0)));
	}

	/**
	 * Of two sub-issues (here with the same pages), the issue's first page is the one selected.
	 * The icons of its add-ons go onto the bitmap it shows, an immutable one too.
	 */
	@Test
	public void theIssuesFirstPageIsSelectedAndShowsItsIcons() throws Exception {
		// Adding a second sub-issue with the same pages doubles the slots from 4 to 8.
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, false, i -> i.getSubIssues().add(new SubIssueImpl(i)));
		assertEquals(8, v.linearLayout.getChildCount());
		assertShown(v, 0);
		assertTrue(view(v, 0).isSelected());
		// Slot 4 is the first page of the second sub-issue and is not selected.
		assertFalse(view(v, 4).isSelected());

		ImageZoomView first = view(v, 0);
		AddOn video = new AddOn();
		video.setType("video");
		// A single video add-on is put on the page's first block.
		first.getSelectedPage().getBlocks().get(0).setAddOns(new Vector<AddOn>(Arrays.asList(video)));
		String file = first.getSelectedPage().getHighResImage().getPath();
		// decodeFile returns an immutable bitmap by default, so setImage cannot draw the icon onto
		// it directly.
		first.setImage(BitmapFactory.decodeFile(file));
		// The shown bitmap differs from the file's pixels, so the icon was drawn onto a copy.
		assertFalse(first.getBitmap().sameAs(BitmapFactory.decodeFile(file)));
	}
}
