package at.apa.pdfwlclient;

import static at.apa.pdfwlclient.Viewers.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Swipe and tap recognition of NewMultiTouchListener on the phone viewer (xhdpi: a swipe needs
 * 100 px and 600 px/s across).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Viewers.PHONE)
public class GestureTest {

	@Test
	public void swipesPageOtherDragsSnapAndADoubleTapIsNoSingleTap() throws Exception {
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, false);
		View h = v.horizontalScrollView;

		// Too short, vertical, or a slow drag short of half a page: back onto the same page.
		Viewers.drag(h, 400, 600, 330, 600, 40);
		settle(v);
		Viewers.drag(h, 400, 300, 380, 900, 100);
		settle(v);
		Viewers.drag(h, 500, 600, 200, 600, 2000);
		settle(v);
		assertEquals(0, v.horizontalScrollView.getPageIndex());
		assertEquals(0, h.getScrollX());

		// A slow drag past half a page snaps onto the next page; a fast one to the left is a swipe.
		Viewers.drag(h, 600, 600, 200, 600, 2000);
		settle(v);
		assertEquals(1, v.horizontalScrollView.getPageIndex());
		assertEquals(720, h.getScrollX());
		Viewers.drag(h, 300, 600, 150, 600, 100);
		settle(v);
		assertEquals(2, v.horizontalScrollView.getPageIndex());
		assertEquals(1440, h.getScrollX());
		Viewers.drag(h, 150, 600, 300, 600, 100);
		settle(v);
		assertEquals(1, v.horizontalScrollView.getPageIndex());

		// Two taps within the double-tap time are one double tap, no single tap (which on this
		// spot opens block 18's article).
		Viewers.tap(h, 360, 900);
		Viewers.advance(100);
		Viewers.tap(h, 360, 900);
		Viewers.advance(400);
		assertTrue(v.isEnlarged);
		assertFalse(v.getBundle().containsKey("newsItem"));
	}
}
