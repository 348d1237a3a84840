/*
 * Shows a splash image while a background task downloads the kiosk feed, then opens the main
 * screen and finishes, whether or not the download succeeded.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.selvivex.epaper.model.Kiosk;

public class SplashActivity extends Activity {
	private static final String TAG = "WeeklyPaper";
	private Application app;
	private AsyncTask<Void, Void, Kiosk> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, since Android rejects feature requests once
		// content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		app = (Application) getApplication();

		Log.i(TAG, "Starting splash screen");

		ImageView v = new ImageView(this);
		v.setBackgroundResource(R.drawable.splash);
		v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setContentView(v);

		loadData();
	}

	private void loadData() {
		task = new AsyncTask<Void, Void, Kiosk>() {
			@Override
			protected Kiosk doInBackground(Void... params) {
				Kiosk result = null;
				long now = System.currentTimeMillis();
				long waitMillis = 2 * 1000;
				// diff stays 0 if the download throws, so a failure waits the full 2000 ms; a 500
				// ms download sleeps 1500 ms more, and one taking over 2000 ms does not sleep.
				long diff = 0;
				try {
					result = Application.getDownloadManager().downloadKiosk("http://www.paper.example/feeds/kiosk.xml");
					long done = System.currentTimeMillis();
					diff = done - now;
				}
				catch (Exception e) {
					Log.v(TAG, "Downloading kiosk failed", e);
				}
				finally {
					// keep the splash screen visible for at least waitMillis
					if (diff < waitMillis) {
						// An interrupted sleep, as cancel(true) from onDestroy can cause, is
						// ignored and the task returns at once.
						try {
							Thread.sleep(waitMillis - diff);
						}
						catch (Exception e) {
						}
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(Kiosk result) {
				// The downloaded Kiosk is not used here; the main screen opens even when result is
				// null.
				MainActivity.start(SplashActivity.this);
				finish();
			}
		};
		task.execute();
	}

	/** Leaving the splash (Back, rotation) cancels the task, so it opens no main screen. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		task.cancel(true);
	}
}
