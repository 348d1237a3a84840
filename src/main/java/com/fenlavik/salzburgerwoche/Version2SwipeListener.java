/*
 * Turns touches into left and right swipe callbacks: onTouch passes each event to a
 * GestureDetector that reports back to this object, and onFling picks a direction from the fling's
 * start and end points. Subclasses implement swipeLeft and swipeRight and install an instance as a
 * view's touch listener.
 */
package com.fenlavik.salzburgerwoche;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class Version2SwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {


	/**
	 * Horizontal travel must be strictly greater than this many pixels to count as a swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 1;

	final GestureDetector detector;
	private static final String TAG = Version2SwipeListener.class.getName();

	public Version2SwipeListener() {
		super();
		this.detector = new GestureDetector(this);
	}


	private boolean isHorizontal(float x1, float y1, float x2, float y2) {
		float deltaX = Math.abs(x1 - x2);
		float deltaY = Math.abs(y1 - y2);
		// Ties count as horizontal, so a move of 50 by 50 passes.
		return !(deltaY > deltaX);
	}

	private boolean isLeft(android.view.MotionEvent e1, android.view.MotionEvent e2) {
		return firstBiggerAndOverBarrier(e1.getX(), e2.getX());
	}


	private boolean firstBiggerAndOverBarrier(float before, float after) {
		// From x 300 to 150 the difference of 150 is over 100; from 200 to 100 it is exactly 100
		// and fails.
		return before - after > SWIPE_MIN_DISTANCE;
	}

	private boolean isRight(android.view.MotionEvent e1, android.view.MotionEvent e2) {
		return firstBiggerAndOverBarrier(e2.getX(), e1.getX());
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		Log.v(TAG, "onFling called");
		Log.v(TAG, "From " + e1.getX() + "/" + e1.getY() + " To " + e2.getX() + "/" + e2.getY());
		// Vertical flings, and horizontal ones of 100 px or less, return false, so the fling is
		// not reported as handled.
		if (isHorizontal(e1.getX(), e1.getY(), e2.getX(), e2.getY())) {
			if (isLeft(e1, e2)) {
				result = true;
				swipeLeft();
			}
			else if (isRight(e1, e2)) {
				result = true;
				swipeRight();
			}
		}

		return result;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Log.v(TAG, "From " + event.getX() + "/" + event.getY());
		return detector.onTouchEvent(event);
	}

	public abstract void swipeLeft();

	public abstract void swipeRight();

}
