package com.fenlavik.salzburgerwoche;

import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fenlavik.salzburgerwoche.coverflow.CoverFlow;
import com.selvivex.epaper.model.Magazine;

/**
 * Base of the tab fragments. The generated subclasses set app and call setDensity().
 */
public abstract class AbstractFragment extends SherlockFragment {

	Application app;
	float density;

	public void setDensity() {
		density = getResources().getDisplayMetrics().density;
	}

	public abstract void updateData();

	/**
	 * Adds a cover flow to container. The title shows the selected magazine's title, and a click
	 * on a cover opens that magazine.
	 */
	public CoverFlow setupCoverFlow(FrameLayout container, final TextView title) {
		CoverFlow coverFlow = new CoverFlow(getActivity());
		coverFlow.setSpacing(-25);
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				title.setText(((Magazine) parent.getItemAtPosition(position)).getTitle());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				title.setText("");
			}
		});
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startMagazineView((Magazine) parent.getItemAtPosition(position));
			}
		});
		container.addView(coverFlow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return coverFlow;
	}

	public void startMagazineView(Magazine magazine) {
		IssuesActivity.start(getActivity(), magazine);
	}

	public AbstractActivity getAbstractActivity() {
		return (AbstractActivity) getActivity();
	}
}
