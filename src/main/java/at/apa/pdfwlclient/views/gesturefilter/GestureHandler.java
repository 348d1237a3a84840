/*
 * Callbacks for reporting scroll, pinch, tap and swipe gestures, plus a swipe-enabled query.
 */
package at.apa.pdfwlclient.views.gesturefilter;

public interface GestureHandler {

	boolean isSwipeEnabled();

	void onScrollVertically();

	void onPinch();

	void onDoubleTap(float x, float y);

	void onSingleTap(int x, int y);

	void onSwipe(int action);
}
