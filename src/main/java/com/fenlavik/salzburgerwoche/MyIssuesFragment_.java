/*
 * Fills MyIssuesFragment's fields across the fragment lifecycle. onCreate sets app before the
 * parent's onCreate runs. onCreateView keeps the parent's view, or inflates tab_my when the parent
 * returns none. onViewCreated then finds the grid in that view, routes grid item clicks to
 * onGridItemClick, and calls afterViews and setDensity.
 */
package com.fenlavik.salzburgerwoche;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selvivex.epaper.model.IIssue;

/**
 * Subclass that binds MyIssuesFragment's grid, wires its item click and runs afterViews().
 */
public final class MyIssuesFragment_
    extends MyIssuesFragment {

    /**
     * Root view from onCreateView; findViewById searches only under it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // app must be set before MyIssuesFragment.onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        // The cast needs the activity's application to be this package's Application, otherwise it
        // throws ClassCastException.
        app = ((Application) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view takes precedence; tab_my is inflated without attaching, since the
        // fragment manager adds the view to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.tab_my, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, when contentView_ is already stored.
        afterSetContentView_();
    }

    private void afterSetContentView_() {
        gridView = ((GridView) findViewById(R.id.gridView));
        // Without a gridView in the layout no click listener is set, but afterViews and setDensity
        // still run.
        if (gridView != null) {
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked row's adapter item is cast to IIssue, so the grid's adapter must
                    // hold IIssue items or the click throws ClassCastException.
                    onGridItemClick(((IIssue) parent.getAdapter().getItem(position)));
                }
            });
        }
        // afterViews runs after gridView and its listener are in place; setDensity follows it.
        afterViews();
        setDensity();
    }

    /**
     * Returns null until onCreateView has stored the content view.
     */
    public View findViewById(int id) {
        // Null before onCreateView has run or after it returned no view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

}
