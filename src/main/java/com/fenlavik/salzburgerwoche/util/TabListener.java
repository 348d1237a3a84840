package com.fenlavik.salzburgerwoche.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Shows the fragment of a tab: added under its tag the first time the tab is selected, attached
 * again later, and detached while another tab is selected.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {
	private final FragmentActivity activity;
	private final String tag;
	private final Class<? extends T> clazz;
	private Fragment fragment;

	public TabListener(FragmentActivity activity, String tag, Class<? extends T> clazz) {
		this.activity = activity;
		this.tag = tag;
		this.clazz = clazz;

		// A fragment restored after a configuration change stays detached until its tab is
		// selected.
		fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null && !fragment.isDetached()) {
			activity.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment == null) {
			fragment = Fragment.instantiate(activity, clazz.getName());
			ft.add(android.R.id.content, fragment, tag);
		} else {
			ft.attach(fragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (fragment != null) {
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
