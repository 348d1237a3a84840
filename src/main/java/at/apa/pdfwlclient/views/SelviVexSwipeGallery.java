package at.apa.pdfwlclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery for full size pictures. A swipe moves exactly one picture on, instead of flinging past
 * several.
 */
public class SelviVexSwipeGallery extends Gallery {

	public SelviVexSwipeGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A fling to the left shows the next picture, a fling to the right the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int keyCode;
		if (velocityX < 0) {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		}
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}
}
