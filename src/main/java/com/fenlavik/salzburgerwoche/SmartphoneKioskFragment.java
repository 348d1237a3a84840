/*
 * Base kiosk fragment whose title, content frame and switcher views are injected by id through
 * AndroidAnnotations; it names no layout, and its updateData does nothing, leaving subclasses such
 * as SpecialsFragment to supply both.
 */
package com.fenlavik.salzburgerwoche;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment
public class SmartphoneKioskFragment extends MainAbstractFragment {

	@ViewById(R.id.coverflow_title)
	TextView coverFlowTitle;

	@ViewById(R.id.coverflow_content)
	FrameLayout coverFlowContent;

	@ViewById(R.id.switcher)
	ViewSwitcher switcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void updateData() {
	}
}
