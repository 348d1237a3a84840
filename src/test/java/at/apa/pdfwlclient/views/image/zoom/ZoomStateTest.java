/*
 * Checks that ZoomState and AspectQuotient tell their observers only when a value has really
 * changed, and how the per-axis zoom and the quotient are computed. Both tests register the same
 * counting observer, so the count shows how many notifyObservers calls reached it.
 */
package at.apa.pdfwlclient.views.image.zoom;

import static org.junit.Assert.assertEquals;

import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

public class ZoomStateTest {

	private int notified;
	/**
	 * Shared by both tests; each JUnit test gets a fresh instance, so the count starts at 0 in
	 * each.
	 */
	private final Observer counter = (Observable o, Object arg) -> notified++;

	@Test
	public void zoomPerAxisFollowsTheAspectQuotientAndOnlyChangesNotify() {
		ZoomState state = new ZoomState();
		state.addObserver(counter);
		state.setZoom(2);
		state.setPanX(0.3f);
		state.setPanY(0.7f);
		state.notifyObservers();
		assertEquals(1, notified);
		// The same three values a second time leave the count at 1, so an unchanged state does not
		// notify.
		state.setZoom(2);
		state.setPanX(0.3f);
		state.setPanY(0.7f);
		state.notifyObservers();
		assertEquals(1, notified);
		// Content twice as wide as the view (quotient 2) keeps x, halves y; half as wide the reverse.
		assertEquals(2f, state.getZoomX(2), 0);
		assertEquals(1f, state.getZoomY(2), 0);
		assertEquals(1f, state.getZoomX(0.5f), 0);
		assertEquals(2f, state.getZoomY(0.5f), 0);
	}

	@Test
	public void aspectQuotientIsContentAspectOverViewAspect() {
		AspectQuotient aq = new AspectQuotient();
		aq.addObserver(counter);
		aq.updateAspectQuotient(480, 800, 1000, 1500);
		aq.notifyObservers();
		assertEquals((1000f / 1500) / (480f / 800), aq.get(), 1e-6f);
		// 960/1600 gives the same view aspect (0.6) as 480/800, so the quotient is unchanged and
		// nothing is counted.
		aq.updateAspectQuotient(960, 1600, 1000, 1500);
		aq.notifyObservers();
		assertEquals(1, notified);
		aq.updateAspectQuotient(1600, 800, 600, 420);
		aq.notifyObservers();
		assertEquals(2, notified);
		// The view aspect is 1600/800 = 2, so the quotient is about 1.4286 / 2 = 0.714.
		assertEquals((600f / 420) / 2, aq.get(), 1e-6f);
	}
}
