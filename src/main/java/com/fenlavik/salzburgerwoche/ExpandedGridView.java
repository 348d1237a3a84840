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
	// An unspecified height spec lets the grid take the height of all its rows
	super.onMeasure(widthMeasureSpec, 0);
    }
}
