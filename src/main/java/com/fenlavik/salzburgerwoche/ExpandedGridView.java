package com.fenlavik.salzburgerwoche;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that always measures to the full height of its rows, so it never scrolls by itself.
 */
public class ExpandedGridView extends GridView {
    public ExpandedGridView(Context ctx, AttributeSet attrs) {
	super(ctx, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// An unbounded AT_MOST height spec lets the grid take the height of all its rows; an
	// unspecified one would give it the height of one row
	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
