package at.apa.pdfwlclient.views.image.zoom;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView;

/**
 * Touch listener of the viewer's page scroll view. It turns touches into the
 * {@link at.apa.pdfwlclient.views.gesturefilter.GestureHandler} calls of the viewer: taps, double
 * taps, pinch zoom and swipes. While the page is zoomed, drags pan it through the zoom control
 * instead of scrolling the pages; otherwise the scroll view scrolls itself and is snapped onto a
 * page on release.
 */
public class NewMultiTouchListener implements View.OnTouchListener {

	/** onSwipe actions: the finger moved left (next page) or right (previous page). */
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	/** A fling counts as a swipe from this horizontal distance (dp) and speed (dp per second). */
	private static final float SWIPE_MIN_DISTANCE = 50;
	private static final float SWIPE_MIN_VELOCITY = 300;

	private static final double LOG_20 = Math.log(20);

	private final BaseJPGViewerActivity mActivity;
	private BasicZoomControl mZoomControl;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private final float mDensity;

	/** The scroll view of the current touch, passed to onZoom. */
	private View mView;
	/** State of the current gesture, reset on each first finger down. */
	private boolean mPinching;
	private boolean mScrolled;
	private boolean mPanBlocked;
	private int mSwipe;

	public NewMultiTouchListener(BaseJPGViewerActivity activity, BasicZoomControl zoomControl) {
		mActivity = activity;
		mZoomControl = zoomControl;
		mDensity = activity.getResources().getDisplayMetrics().density;
		mGestureDetector = new GestureDetector(activity, new GestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(activity, new ScaleListener());
	}

	/**
	 * The control of the current page, which drags pan.
	 */
	public void setmZoomControl(BasicZoomControl zoomControl) {
		mZoomControl = zoomControl;
	}

	/**
	 * Zoomed means drags pan the page: it is enlarged, or scrolling was switched off for zooming.
	 */
	private boolean isZoomed() {
		return mActivity.isEnlarged || !((BaseHorizontalScrollView) mView).isEnableScrolling();
	}

	/**
	 * Returns false for events the scroll view should handle itself, which are the page drags
	 * when not zoomed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mView = v;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mPinching = false;
			mScrolled = false;
			mPanBlocked = false;
			mSwipe = 0;
		}

		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return false;
		case MotionEvent.ACTION_MOVE:
			BaseJPGViewerActivity.setLastMoveEvent(System.currentTimeMillis());
			return mPinching || isZoomed();
		case MotionEvent.ACTION_UP:
			BaseJPGViewerActivity.setLastMoveEvent(System.currentTimeMillis());
			return onRelease();
		case MotionEvent.ACTION_CANCEL:
			return false;
		default:
			return mPinching || isZoomed();
		}
	}

	/**
	 * Last finger up. A swipe pages; a zoomed page only pages when its pan is stuck at the edge the
	 * finger pushed against. A drag of the pages snaps onto the nearest page. Returning true keeps
	 * the scroll view from flinging over the page the viewer scrolls to.
	 */
	private boolean onRelease() {
		if (mPinching) {
			if (!isZoomed() && mScrolled) {
				mActivity.snapToNearestPage();
			}
			return true;
		}
		if (isZoomed()) {
			if (mSwipe != 0 && mPanBlocked && mActivity.isSwipeEnabled()) {
				mActivity.onSwipe(mSwipe);
			}
			return true;
		}
		if (mSwipe != 0 && mActivity.isSwipeEnabled()) {
			mActivity.onSwipe(mSwipe);
			return true;
		}
		if (mScrolled) {
			mActivity.snapToNearestPage();
			return true;
		}
		return false;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			mActivity.onSingleTap((int) e.getX(), (int) e.getY());
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mActivity.onDoubleTap(e.getX(), e.getY());
			return true;
		}

		/**
		 * Pans a zoomed page by the finger's move as a fraction of the page view: moving the finger
		 * left shows more of the right side.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mPinching) {
				return false;
			}
			if (isZoomed()) {
				ImageZoomView zoomView = mActivity.getImageZoomView();
				boolean moved = mZoomControl.pan(distanceX / zoomView.getWidth(), distanceY
						/ zoomView.getHeight());
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					mPanBlocked = !moved;
				}
				return true;
			}
			mScrolled = true;
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				mActivity.onScrollVertically();
			}
			return false;
		}

		/**
		 * Only records the swipe; it is carried out on release.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			if (!mPinching && Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_MIN_DISTANCE * mDensity
					&& Math.abs(velocityX) > SWIPE_MIN_VELOCITY * mDensity) {
				mSwipe = dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
				return true;
			}
			return false;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPinching = true;
			return true;
		}

		/**
		 * onZoom zooms by 20 to the power of its first argument, so the step's scale factor is
		 * passed as its logarithm to base 20: fingers spreading by 10% give 0.032, which zooms by
		 * exactly 1.1. The focus is in scroll view coordinates, as onZoom divides it by that view's
		 * size.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float newDist = (float) (Math.log(detector.getScaleFactor()) / LOG_20);
			mActivity.onZoom(newDist, new PointF(detector.getFocusX(), detector.getFocusY()), mView);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mActivity.onPinch();
		}
	}
}
