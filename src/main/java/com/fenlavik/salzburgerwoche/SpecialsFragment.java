/*
 * Fills a cover flow with the kiosk's secondary magazines followed by its special magazines, once
 * after the views are injected and again each time updateData is called.
 */
package com.fenlavik.salzburgerwoche;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.fenlavik.salzburgerwoche.coverflow.CoverFlow;
import com.selvivex.epaper.model.Kiosk;
import com.selvivex.epaper.model.Magazine;

import java.util.ArrayList;

@EFragment(value = R.layout.fragment_smartphone_kiosk)
public class SpecialsFragment extends SmartphoneKioskFragment {

	public static final String TAG = "SPECIALS";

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
		// Nothing happens until the activity has a kiosk and afterViews has built the cover flow,
		// so an early updateData call is harmless.
		if (kiosk != null && coverFlow != null) {
			ArrayList<Magazine> mags = new ArrayList<>();
			mags.addAll(kiosk.getSecondaryMagazines());
			mags.addAll(kiosk.getSpecialMagazines());

			coverFlow.setAdapter(new CoverFlowAdapter(getActivity(), mags));
			// Selection starts at Integer.MAX_VALUE / 2, that is 1073741823, far from both ends of
			// the position range.
			coverFlow.setSelection(Integer.MAX_VALUE / 2);
			switcher.setDisplayedChild(1);
			setTouchListener(coverFlow);
			setGalleryToStart(coverFlow, coverFlow.getSelectedItemPosition());
		}
	}

}
