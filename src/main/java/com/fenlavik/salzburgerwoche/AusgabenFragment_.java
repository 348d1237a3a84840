/*
 * Fills AusgabenFragment's fields across the fragment lifecycle. onCreate sets app before the
 * parent's onCreate runs. onCreateView keeps the parent's view, or inflates
 * fragment_smartphone_kiosk when the parent returns none, and stores the result. onViewCreated
 * then looks up the cover-flow title, content and switcher in that stored view and calls
 * afterViews and setDensity. Each lookup depends on onCreateView having already stored the view.
 */
package com.fenlavik.salzburgerwoche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Subclass that binds AusgabenFragment's annotated views and runs afterViews().
 */
public final class AusgabenFragment_
    extends AusgabenFragment {

    /**
     * Root view from onCreateView; findViewById below searches only under it, so it stays null
     * until onCreateView has run.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that app is already set when AusgabenFragment's own
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity() is non-null while onCreate runs, and the cast fails with
        // ClassCastException unless the activity's application is this package's Application.
        app = ((Application) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's own view takes precedence; the kiosk layout is only a fallback.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_smartphone_kiosk, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, when contentView_ is already set, so the lookups below
        // resolve.
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        coverFlowTitle = ((TextView) findViewById(R.id.coverflow_title));
        coverFlowContent = ((FrameLayout) findViewById(R.id.coverflow_content));
        switcher = ((ViewSwitcher) findViewById(R.id.switcher));
        // afterViews runs only once the three fields are bound; a field stays null if the layout
        // lacks its id.
        afterViews();
        setDensity();
    }

    /**
     * Returns null until onCreateView has stored the content view.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

}
