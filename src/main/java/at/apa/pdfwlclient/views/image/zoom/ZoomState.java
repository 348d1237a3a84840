package at.apa.pdfwlclient.views.image.zoom;

import java.util.Observable;

/**
 * Zoom and pan of a page view. Pan is the visible centre as a fraction of the content, 0.5
 * meaning centred. A setter marks the state changed only when the value differs; observers are
 * told when the caller calls notifyObservers.
 */
public class ZoomState extends Observable {

	private float mZoom;
	private float mPanX;
	private float mPanY;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * Zoom along x. Content wider than the view (quotient above 1) keeps the plain zoom, narrower
	 * content is scaled down by the quotient: zoom 2 with quotient 0.5 gives 1.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * Zoom along y, the counterpart of getZoomX: zoom 2 with quotient 2 gives 1.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}
}
