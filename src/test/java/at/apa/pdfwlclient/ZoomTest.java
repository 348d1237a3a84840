package at.apa.pdfwlclient;

import static at.apa.pdfwlclient.Viewers.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import at.apa.pdfwlclient.views.image.zoom.ZoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Zoom by double tap and pinch, and panning while zoomed, through the viewers' touch listener. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomTest {

	@Test
	@Config(qualifiers = Viewers.TABLET_PORT)
	public void tabletZoomsAtTheTapAndPansWithinThePage() throws Exception {
		TabletJPGViewerActivity v = Viewers.open(TabletJPGViewerActivity.class, false);
		View h = v.horizontalScrollView;
		ZoomState zoom = v.getImageZoomView().getZoomState();
		assertSame(zoom, v.mZoomControl.getZoomState());

		// Right of and above the centre: the zoom grows there.
		Viewers.doubleTap(h, 600, 300);
		assertEquals(Application.getDoubleTapZoom(), zoom.getZoom(), 1e-4f);
		assertTrue(zoom.getPanX() > 0.5f && zoom.getPanY() < 0.5f);
		assertTrue(v.isEnlarged);
		assertEquals(View.INVISIBLE, v.nextPageButton.getVisibility());
		Viewers.screenshot(v, "tablet-zoomed");

		// A slow drag to the left shows more of the right side, up to the page's edge.
		float aq = v.getImageZoomView().getAspectQuotient().get();
		float zoomX = zoom.getZoomX(aq);
		Viewers.drag(h, 700, 600, 100, 600, 3000);
		settle(v);
		assertEquals(0.5f + 0.5f * (zoomX - 1) / zoomX, zoom.getPanX(), 1e-4f);
		assertEquals(0, h.getScrollX());
		Viewers.drag(h, 100, 200, 100, 1000, 3000);
		assertEquals(0.5f - 0.5f * (zoom.getZoomY(aq) - 1) / zoom.getZoomY(aq), zoom.getPanY(), 1e-4f);

		// A fling while zoomed pans; pushed against the page's edge it turns the page.
		Viewers.fling(v, 300);
		assertEquals(0, v.horizontalScrollView.getPageIndex());
		Viewers.fling(v, -300);
		Viewers.fling(v, -300);
		assertEquals(1, v.horizontalScrollView.getPageIndex());
		assertFalse(v.isEnlarged);
		v.previousPageButtonPressed(null);
		settle(v);
		zoom = v.getImageZoomView().getZoomState();

		// The second double tap zooms back out.
		Viewers.doubleTap(h, 400, 600);
		Viewers.doubleTap(h, 400, 600);
		assertEquals(1f, zoom.getZoom(), 0);
		assertEquals(0.5f, zoom.getPanX(), 0);
		assertFalse(v.isEnlarged);

		// Pinch: spreading fingers zoom in by about their distance's growth, closing zooms out.
		Viewers.pinch(h, 400, 600, 200, 400);
		float pinched = zoom.getZoom();
		assertTrue(pinched > 1.5f && pinched <= 2f);
		assertTrue(v.isEnlarged);
		Viewers.pinch(h, 400, 600, 300, 200);
		assertTrue(zoom.getZoom() > 1f && zoom.getZoom() < pinched);
		Viewers.pinch(h, 400, 600, 400, 200);
		assertEquals(1f, zoom.getZoom(), 0);
	}

	/** The phone caps its zoom at the issue's maximum zoom factor. */
	@Test
	@Config(qualifiers = Viewers.PHONE)
	public void phoneZoomStopsAtTheIssuesMaximum() throws Exception {
		SmartphoneJPGViewerActivity v = Viewers.open(SmartphoneJPGViewerActivity.class, false);
		View h = v.horizontalScrollView;
		ZoomState zoom = v.getImageZoomView().getZoomState();
		float max = v.issue.getMaximumZoomFactor();
		Viewers.doubleTap(h, 360, 600);
		assertEquals(Math.min(max, Application.getDoubleTapZoom()), zoom.getZoom(), 0);
		Viewers.pinch(h, 360, 600, 360, 700);
		assertEquals(max, zoom.getZoom(), 0);
	}
}
