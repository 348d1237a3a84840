package at.apa.pdfwlclient.views.image.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.apa.pdfwlclient.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Zoom and pan limits; pan is the visible centre as a fraction of the page. */
@RunWith(RobolectricTestRunner.class)
public class BasicZoomControlTest {

	private final AspectQuotient aq = new AspectQuotient();
	private final BasicZoomControl control = new BasicZoomControl();
	private final ZoomState state = control.getZoomState();

	private void start(float aspectQuotient, float zoom) {
		aq.updateAspectQuotient(1, 1, aspectQuotient, 1);
		control.setAspectQuotient(aq);
		state.setZoom(zoom);
		state.setPanX(0.5f);
		state.setPanY(0.5f);
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-port-mdpi")
	public void portraitZoomStaysBetweenOneAndTheMaximum() {
		start(1, 1);
		control.zoom(0.5f, 0.5f, 0.5f);
		assertEquals(1f, state.getZoom(), 0);
		control.zoom(100, 0.5f, 0.5f);
		assertEquals(16f, state.getZoom(), 0);
		control.setMaxZoomLevel(3);
		control.zoom(2, 0.5f, 0.5f);
		assertEquals(3f, state.getZoom(), 0);
		control.zoom2(0.1f, 0.5f, 0.5f);
		assertEquals(1f, state.getZoom(), 0);
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-port-mdpi")
	public void panStaysOnThePage() {
		start(1, 1);
		// Zooming at the right edge keeps that point in place, as far as the page reaches.
		control.zoom(2, 1, 0.5f);
		assertEquals(0.75f, state.getPanX(), 1e-6f);
		assertFalse(control.pan(0.5f, 0));
		assertTrue(control.pan(-0.2f, 0));
		assertEquals(0.65f, state.getPanX(), 1e-6f);
		assertFalse(control.pan(0, -5));
		assertEquals(0.25f, state.getPanY(), 1e-6f);
		assertTrue(control.pan(-5, 0));
		assertEquals(0.25f, state.getPanX(), 1e-6f);

		// A wider page (quotient 2) fills the width only at zoom 2: no vertical room yet.
		start(2, 2);
		control.pan(5, 5);
		assertEquals(0.75f, state.getPanX(), 1e-6f);
		assertEquals(0.5f, state.getPanY(), 1e-6f);

		// A change of the quotient clamps the pan again: zoom 2 on a tall page fills the width.
		aq.updateAspectQuotient(1, 1, 0.5f, 1);
		aq.notifyObservers();
		assertEquals(0.5f, state.getPanX(), 1e-6f);
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	public void landscapeMinimumComesFromTheTabletLayout() {
		float width = Application.MIN_TABLET_ZOOM_LANDSCAPE_WIDTH_OPTIMIZED;
		float height = Application.MIN_TABLET_ZOOM_LANDSCAPE_HEIGHT_OPTIMIZED;
		try {
			Application.MIN_TABLET_ZOOM_LANDSCAPE_WIDTH_OPTIMIZED = 1.2f;
			Application.MIN_TABLET_ZOOM_LANDSCAPE_HEIGHT_OPTIMIZED = 0.8f;
			start(0.8f, 1.2f);
			control.zoom(0.5f, 0.5f, 0.5f);
			assertEquals(1.2f, state.getZoom(), 0);
			// The page is shown from its top: y from 1/(2 zoomY) to 1 - 1/(2 zoomY).
			control.pan(5, -5);
			assertEquals(0.5f, state.getPanX(), 1e-6f);
			assertEquals(1 / (2 * 1.2f), state.getPanY(), 1e-6f);
			Application.getSharedPreferences().edit().putString("tablet_viewer_layout", "1").commit();
			control.zoom(0.5f, 0.5f, 0.5f);
			assertEquals(0.8f, state.getZoom(), 0);
		} finally {
			Application.MIN_TABLET_ZOOM_LANDSCAPE_WIDTH_OPTIMIZED = width;
			Application.MIN_TABLET_ZOOM_LANDSCAPE_HEIGHT_OPTIMIZED = height;
		}
	}
}
