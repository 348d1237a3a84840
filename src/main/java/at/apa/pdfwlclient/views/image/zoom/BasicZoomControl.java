package at.apa.pdfwlclient.views.image.zoom;

import android.content.res.Configuration;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView;

import com.selvivex.lib.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * This class allows to control zoom of an image. It is used only to maintain
 * an internal state of the zoom values and ensure it is correct - eg the
 * pan is limited so that there is no wasted space visible.
 */
public class BasicZoomControl implements Observer {

	/**
	 * Must be set through setAspectQuotient before any zoom or pan call, since those read it
	 * without a null check.
	 */
	private AspectQuotient mAspectQuotient;
	private final ZoomState mState = new ZoomState();
	private float maxZoomLevel = -1;

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		// Detach from the previous quotient so its changes no longer re-clamp this state.
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		mAspectQuotient.addObserver(this);
	}

	public void setMaxZoomLevel(float newMaxLevel) {
		this.maxZoomLevel = newMaxLevel;
	}

	public ZoomState getZoomState() {
		return mState;
	}

	public void zoom(float ratio, float x, float y) {
		Log.d("Zoom1: f: " + ratio + ", x: " + x + ", y: " + y);

		// Old zoom is read before setZoom, and new zoom after limitZoom, so the pan shift uses the
		// zoom actually applied.
		float aspectQuotient = mAspectQuotient.get();
		float oldZoomX = mState.getZoomX(aspectQuotient);
		float oldZoomY = mState.getZoomY(aspectQuotient);
		mState.setZoom(mState.getZoom() * ratio);
		limitZoom();
		float newZoomX = mState.getZoomX(aspectQuotient);
		float newZoomY = mState.getZoomY(aspectQuotient);
		// Keeps the point (x, y) fixed on screen. With x = 1, old zoomX 1 and new zoomX 2, pan
		// moves by 0.5 * (1 - 0.5) = 0.25.
		mState.setPanX(mState.getPanX()
				+ (x - 0.5f) * (1f / oldZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY()
				+ (y - 0.5f) * (1f / oldZoomY - 1f / newZoomY));
		limitPan();
		// Observers are notified only after both clamps, so they never see an out-of-range state.
		mState.notifyObservers();
	}

	/**
	 * Changes the zoom ratio by the given ratio.
	 *
	 * @param ratio  The ratio by which the zoom factor is multiplied.
	 * @param xRatio A value from 0 to 1. Where 0.5 means the center of the X-axis
	 * @param yRatio A value from 0 to 1. Where 0.5 means the center of the Y-axis
	 */
	public void zoom2(float ratio, float xRatio, float yRatio) {
		zoom2(ratio, xRatio, yRatio, BaseHorizontalScrollView.PageSelected.DOUBLE_PAGE);
	}

	public void zoom2(float ratio, float xRatio, float yRatio, BaseHorizontalScrollView.PageSelected selectedPage) {
		//0..0.5 == left page, 0.5..1 == right page
		Log.d("Zoom2: f: " + ratio + ", x: " + xRatio + ", y: " + yRatio +
				" Page: " + selectedPage);
		// Unlike the other variants, pan is set absolutely to the tapped ratio and then clamped,
		// so the previous pan is discarded.
		mState.setZoom(mState.getZoom() * ratio);
		limitZoom();
		float newXratio = xRatio;
		// A single page covers half the width. LEFT maps 0..1 to 0..0.5 and RIGHT to 0.5..1, so
		// 0.5 on the right page gives 0.75.
		if (selectedPage == BaseHorizontalScrollView.PageSelected.LEFT_PAGE) {
			newXratio = xRatio * 0.5f;
		} else if (selectedPage == BaseHorizontalScrollView.PageSelected.RIGHT_PAGE) {
			newXratio = 0.5f + (xRatio * 0.5f);
		} else if (selectedPage == BaseHorizontalScrollView.PageSelected.DOUBLE_PAGE) {
			newXratio = xRatio;
		}
		mState.setPanX(newXratio);
		mState.setPanY(yRatio);
		limitPan();
		mState.notifyObservers();
	}

	/**
	 * kinda same as zoom2, but with panning.
	 **/
	public void zoom2b(float ratio, float xRatio, float yRatio, BaseHorizontalScrollView.PageSelected selectedPage) {
		//0..0.5 == left page, 0.5..1 == right page
		Log.d("Zoom2: f: " + ratio + ", x: " + xRatio + ", y: " + yRatio +
				" Page: " + selectedPage);

		float aspectQuotient = mAspectQuotient.get();
		float oldZoomX = mState.getZoomX(aspectQuotient);
		float oldZoomY = mState.getZoomY(aspectQuotient);
		mState.setZoom(mState.getZoom() * ratio);
		limitZoom();
		float newZoomX = mState.getZoomX(aspectQuotient);
		float newZoomY = mState.getZoomY(aspectQuotient);
		float newXratio = xRatio;
		if (selectedPage == BaseHorizontalScrollView.PageSelected.LEFT_PAGE) {
			newXratio = xRatio * 0.5f;
		} else if (selectedPage == BaseHorizontalScrollView.PageSelected.RIGHT_PAGE) {
			newXratio = 0.5f + (xRatio * 0.5f);
		}
		Log.d("panx: " + newXratio);
		// The factor 2 doubles the shift compared with zoom().
		mState.setPanX(mState.getPanX()
				+ 2f * (newXratio - 0.5f) * (1f / oldZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY()
				+ 2f * (yRatio - 0.5f) * (1f / oldZoomY - 1f / newZoomY));
		limitPan();
		mState.notifyObservers();
	}

	public void zoom3(float ratio, float xRatio, float yRatio, BaseHorizontalScrollView.PageSelected selectedPage) {
		Log.d("Zoom3: f: " + ratio + ", x: " + xRatio + ", y: " + yRatio +
				" Page: " + selectedPage);
		float aspectQuotient = mAspectQuotient.get();
		float oldZoomX = mState.getZoomX(aspectQuotient);
		float oldZoomY = mState.getZoomY(aspectQuotient);

		mState.setZoom(mState.getZoom() * ratio);
		limitZoom();

		float newXratio = xRatio;
		if (selectedPage == BaseHorizontalScrollView.PageSelected.LEFT_PAGE) {
			newXratio = xRatio * 0.5f;
		} else if (selectedPage == BaseHorizontalScrollView.PageSelected.RIGHT_PAGE) {
			newXratio = 0.5f + (xRatio * 0.5f);
		}
		float newZoomX = mState.getZoomX(aspectQuotient);
		float newZoomY = mState.getZoomY(aspectQuotient);

		Log.d("panx: " + newXratio);
		mState.setPanX(mState.getPanX()
				+ (newXratio - 0.5f) * (1f / oldZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY()
				+ (yRatio - 0.5f) * (1f / oldZoomY - 1f / newZoomY));
		limitPan();
		mState.notifyObservers();
	}

	public void zoom4(float ratio, float xRatio, float yRatio, BaseHorizontalScrollView.PageSelected selectedPage) {
		Log.d("Zoom2: f: " + ratio + ", x: " + xRatio + ", y: " + yRatio +
				" Page: " + selectedPage);

		float aspectQuotient = mAspectQuotient.get();
		float oldZoomX = mState.getZoomX(aspectQuotient);
		float oldZoomY = mState.getZoomY(aspectQuotient);
		mState.setZoom(mState.getZoom() * ratio);
		limitZoom();
		float newZoomX = mState.getZoomX(aspectQuotient);
		float newZoomY = mState.getZoomY(aspectQuotient);
		float newXratio = xRatio;
		// Offset mapping: for example, xRatio 0 on the left page gives 0.1 and xRatio 1 on the
		// right page gives 0.85.
		if (selectedPage == BaseHorizontalScrollView.PageSelected.LEFT_PAGE) {
			newXratio = 0.1f + (xRatio * 0.5f);
		} else if (selectedPage == BaseHorizontalScrollView.PageSelected.RIGHT_PAGE) {
			newXratio = 0.35f + (xRatio * 0.5f);
		}
		Log.d("panx: " + newXratio);
		mState.setPanX(mState.getPanX()
				+ 2f * (newXratio - 0.5f) * (1f / oldZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY()
				+ 2f * (yRatio - 0.5f) * (1f / oldZoomY - 1f / newZoomY));
		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Pans by the given delta, interpreted as a fraction of the image's total
	 * current size. Negative deltaX moves the region of the image visible on the
	 * screen to the left and vice versa. Negative deltaY moves the region of the
	 * image visible on the screen to the top and vice versa. The resulting pan
	 * is limited afterwards.
	 *
	 * @param deltaX Horizontal pan delta.
	 * @param deltaY Vertical pan delta.
	 * @return <code>true</code>: the pan has been changed,
	 * <code>false</code>: the pan has not been changed.
	 */
	public boolean pan(float deltaX, float deltaY) {
		float aspectQuotient = mAspectQuotient.get();
		float oldX = mState.getPanX();
		// Delta is divided by zoom, so 0.1 at zoomX 2 moves pan by 0.05.
		mState.setPanX(mState.getPanX() + deltaX
				/ mState.getZoomX(aspectQuotient));
		mState.setPanY(mState.getPanY() + deltaY
				/ mState.getZoomY(aspectQuotient));
		limitPan();
		float x = mState.getPanX();
		mState.notifyObservers();

		// Only a horizontal change counts, so a Y-only pan returns false.
		return x != oldX;
	}

	private float getMaxPanDelta(float zoom) {
		// For zoom 2 this gives 0.25, allowing pan 0.25..0.75. Zoom at or below 1 gives 0, which
		// pins pan to the centre.
		return Math.max(0, 0.5f * ((zoom - 1) / zoom));
	}

	private float getMaxPanDeltaLandscape(float zoom) {
		return Math.max(0, 0.2f * ((zoom - 1) / zoom));
	}

	private void limitZoom() {
		int orientation = Application.getOrientation();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (Application.getViewerType() == BaseJPGViewerActivity.ViewerType.SMARTPHONE_VIEWER) {
				if (mState.getZoom() < Application.MIN_SMARTPHONE_ZOOM_LANDSCAPE) {
					mState.setZoom(Application.MIN_SMARTPHONE_ZOOM_LANDSCAPE);
				}
			} else {
				// A stored value that is not an integer throws NumberFormatException. A missing
				// value defaults to "0".
				int tabletLayout = Integer.parseInt(Application.getSharedPreferences().getString("tablet_viewer_layout", "0"));
				if (tabletLayout == 0) {
					if (mState.getZoom() < Application.MIN_TABLET_ZOOM_LANDSCAPE_WIDTH_OPTIMIZED) {
						mState.setZoom(Application.MIN_TABLET_ZOOM_LANDSCAPE_WIDTH_OPTIMIZED);
					}
				} else {
					if (mState.getZoom() < Application.MIN_TABLET_ZOOM_LANDSCAPE_HEIGHT_OPTIMIZED) {
						mState.setZoom(Application.MIN_TABLET_ZOOM_LANDSCAPE_HEIGHT_OPTIMIZED);
					}
				}
			}
		} else {
			if (mState.getZoom() < 1) {
				mState.setZoom(1);
			}
		}
		// The minimum is applied first, so a max below the minimum wins. A max of zero or less,
		// such as the default -1, falls back to 16.
		if (maxZoomLevel > 0) {
			if (mState.getZoom() > maxZoomLevel) {
				mState.setZoom(maxZoomLevel);
			}
		} else {
			if (mState.getZoom() > 16f) {
				mState.setZoom(16f);
			}
		}

	}

	private void limitPan() {
		float aspectQuotient = mAspectQuotient.get();
		float zoomX = mState.getZoomX(aspectQuotient);
		float zoomY = mState.getZoomY(aspectQuotient);
		float minX = 0.5f - getMaxPanDelta(zoomX);
		float maxX = 0.5f + getMaxPanDelta(zoomX);

		float minY = 0.2f - getMaxPanDelta(zoomY);
		float maxY = 0.2f + getMaxPanDelta(zoomY);
		int orientation = Application.getOrientation();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// For zoomY 2 the range is 0.25..0.75. Below zoomY 1, minY exceeds maxY and the later
			// max clamp decides.
			minY = 1f / (2 * zoomY);
			maxY = 1 - minY;
		} else {
			minY = 0.5f - getMaxPanDelta(zoomY);
			maxY = 0.5f + getMaxPanDelta(zoomY);
		}

		if (mState.getPanX() < minX) {
			mState.setPanX(minX);
		}
		if (mState.getPanX() > maxX) {
			mState.setPanX(maxX);
		}
		if (mState.getPanY() < minY) {
			mState.setPanY(minY);
		}
		if (mState.getPanY() > maxY) {
			mState.setPanY(maxY);

		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Re-clamps when the aspect quotient changes, but does not notify the state's observers.
		limitZoom();
		limitPan();
	}
}
