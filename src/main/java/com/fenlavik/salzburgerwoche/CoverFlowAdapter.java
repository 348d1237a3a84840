/*
 * Serves magazine covers to a Gallery-based cover flow. Each position maps onto the magazine list
 * by modulo. Every view is a fixed-size ImageView that shows a placeholder drawable until
 * ImageLoader fills in the magazine's image.
 */
package com.fenlavik.salzburgerwoche;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvivex.epaper.model.Magazine;

import java.util.List;

/**
 * Endless adapter over the magazines for a cover flow: position p shows magazine p % size, so the
 * flow can start in the middle and turn both ways.
 */
public class CoverFlowAdapter extends BaseAdapter {

	/**
	 * Cover size in dp; getView multiplies it by the screen density to get pixels.
	 */
	private static final int COVER_WIDTH_DP = 180;
	private static final int COVER_HEIGHT_DP = 240;

	private FragmentActivity activity;
	private List<Magazine> magazines;
	/**
	 * One options object for all views, so loaded covers are cached in memory and on disc.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();

	public CoverFlowAdapter(FragmentActivity activity, List<Magazine> magazines) {
		this.activity = activity;
		this.magazines = magazines;
	}

	@Override
	public int getCount() {
		// An empty list reports 0 items, so getItem is never reached with the modulo by zero that
		// size 0 would cause.
		return magazines.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// With 3 magazines, position 7 gives 7 % 3 = 1, the second magazine.
		return magazines.get(position % magazines.size());
	}

	@Override
	public long getItemId(int position) {
		// The id is the endless position, not anything taken from the magazine.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		// Sizes are set only on new views; a recycled view keeps those it was built with. At
		// density 2.0 a cover is 360 x 480 px.
		if (view == null) {
			float density = activity.getResources().getDisplayMetrics().density;
			view = new ImageView(activity);
			view.setLayoutParams(new Gallery.LayoutParams((int) (COVER_WIDTH_DP * density), (int) (COVER_HEIGHT_DP * density)));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// The placeholder goes in first so a recycled view does not keep showing the previous
		// cover while the new image loads.
		view.setImageResource(R.drawable.gridimage);
		ImageLoader.getInstance().displayImage(((Magazine) getItem(position)).getImage(), view, options);
		return view;
	}
}
