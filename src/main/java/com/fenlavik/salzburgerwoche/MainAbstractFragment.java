package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.googlecode.androidannotations.annotations.EFragment;
import com.fenlavik.salzburgerwoche.coverflow.CoverFlow;
import com.selvivex.epaper.model.Kiosk;
import com.selvivex.lib.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@EFragment
public abstract class MainAbstractFragment extends AbstractFragment {

	public interface MainHandling {
		void reloadKiosk();
		Kiosk getKiosk();
	}
	
	/**
	 * getKiosk returns null while no MainHandling activity is attached.
	 */
	private static final MainHandling NO_ACTIVITY = new MainHandling() {
		@Override
		public void reloadKiosk() {
		}
		
		@Override
		public Kiosk getKiosk() {
			return null;
		}
	};
	
	/**
	 * Each fragment instance has its own cached pool; the start task and the timer loop each take
	 * a pool thread.
	 */
	Executor executor = Executors.newCachedThreadPool();
	MainHandling activity = NO_ACTIVITY;
	/**
	 * Volatile because pool threads read it while the UI thread writes it on touch.
	 */
	private volatile boolean timer = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (activity instanceof MainHandling) {
			this.activity = (MainHandling) activity;			
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		activity = NO_ACTIVITY;
	}

	protected void setTouchListener(View content) {
		content.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v("onTouchEvent() called");

				stopTimer();
				// Returning false leaves the touch to the view's own handling, so the cover flow
				// can still be scrolled.
				return false;
			}
		});
	}

	public void setGalleryToStart(final CoverFlow coverFlow, final int start) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}

				// The UI update is skipped if the fragment was detached during the delay, but the
				// timer is still started; its loop then exits at once through isAdded.
				FragmentActivity a = getActivity();
				
				if (a != null) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							coverFlow.setSelection(start, true);
						}
					});
				}

				startTimer(coverFlow);
			}
		});
	}

	/**
	 * Advances the cover flow by one item every 3 seconds, first after 3 seconds, until a touch
	 * stops it or the fragment is detached or removed; attaching it again brings new views, whose
	 * setup starts a new loop. An interrupt during sleep ends the loop through the catch.
	 */
	private void startTimer(final CoverFlow coverFlow) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3 * 1000);

					while (timer && isAdded()) {
						FragmentActivity a = getActivity();
						
						if (a != null) {
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.v("Moving gallery forward");

									// Checked again on the UI thread, so a move posted just before
									// a touch is dropped.
									if (timer) {
										coverFlow.setSelection(coverFlow.getSelectedItemPosition() + 1, true);
									}
								}
							});
						}

						Thread.sleep(3 * 1000);
					}
				} catch (Exception ex) {
					Log.w("Timer stopped unexpected", ex);
				}
			}
		});
	}

	private void stopTimer() {
		if (timer) {
			Log.v("Stopping timer!");

			timer = false;
		}
	}

	
}
