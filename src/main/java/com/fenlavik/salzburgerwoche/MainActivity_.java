/*
 * Prepares MainActivity. The isTablet flag is read from resources before the parent's onCreate,
 * and the activity_main layout is set after it. Each setContentView overload then calls
 * afterViews, so afterViews runs once per layout set.
 */
package com.fenlavik.salzburgerwoche;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

/**
 * Subclass that reads MainActivity's annotated resource, sets its layout and runs afterViews().
 */
public final class MainActivity_
    extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // isTablet must be read before MainActivity.onCreate chooses the tabs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The layout is set only after super.onCreate, and the override below then calls
        // afterViews.
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // Resource boolean resolved against the current configuration qualifiers, so its value
        // depends on the device configuration.
        isTablet = resources_.getBoolean(R.bool.isTablet);
    }

    private void afterSetContentView_() {
        // Reached from every setContentView overload, so setting the layout twice runs afterViews
        // twice.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The view is in place before afterViews runs.
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        // Same order as the layout-id overload: set the view, then run afterViews.
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        // The plain-view overload also ends in afterViews.
        super.setContentView(view);
        afterSetContentView_();
    }

}
