/*
 * Fills the cover flow with the kiosk's main magazines, first once the views are set up and again
 * on each updateData call. Nothing happens until both the activity's kiosk and the cover flow
 * exist, so an update arriving earlier is skipped.
 */
package com.fenlavik.salzburgerwoche;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.fenlavik.salzburgerwoche.coverflow.CoverFlow;
import com.selvivex.epaper.model.Kiosk;

/**
 * Phone tab "Ausgaben": the main magazines in a cover flow.
 */
@EFragment(value = R.layout.fragment_smartphone_kiosk)
public class AusgabenFragment extends SmartphoneKioskFragment {

	public static final String TAG = "AUSGABEN";

	private CoverFlow coverFlow;

	@AfterViews
	public void afterViews() {
		coverFlow = setupCoverFlow(coverFlowContent, coverFlowTitle);

		setAdapter();
	}

	@Override
	public void updateData() {
		setAdapter();
	}

	private void setAdapter() {
		Kiosk kiosk = activity.getKiosk();
		// updateData can run before afterViews has created the cover flow or before the activity
		// has a kiosk.
		if (kiosk != null && coverFlow != null) {
			coverFlow.setAdapter(new CoverFlowAdapter(getActivity(), kiosk.getMainMagazines()));
			// Selects position 1073741823, the middle of the int range, in place of position 0.
			coverFlow.setSelection(Integer.MAX_VALUE / 2);
			switcher.setDisplayedChild(1);
			setTouchListener(coverFlow);
			// Passes the position just selected, read back from the cover flow.
			setGalleryToStart(coverFlow, coverFlow.getSelectedItemPosition());
		}
	}

}
