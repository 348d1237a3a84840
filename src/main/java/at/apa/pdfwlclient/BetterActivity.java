/*
 * Tracks the activity in the foreground in a static field that getActivity exposes. onCreate and
 * onResume set it, onPause clears it, and onDestroy clears it only if it still points to this
 * instance. Every one of these steps also calls System.gc.
 */
package at.apa.pdfwlclient;

import android.app.Activity;
import android.os.Bundle;

public abstract class BetterActivity extends Activity {

    private static final String TAG = BetterActivity.class.getName();
    private static Activity mActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    @Override
    protected void onResume() {
        if (mActivity == null) {
            mActivity = this;
        }
        System.gc();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mActivity = null;
        System.gc();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Checks identity so that a newer activity that already took the field is not cleared.
        if (mActivity == this) {
            mActivity = null;
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Returns null between onPause and the next onResume or onCreate.
     */
    public static Activity getActivity() {
        return mActivity;
    }
}
