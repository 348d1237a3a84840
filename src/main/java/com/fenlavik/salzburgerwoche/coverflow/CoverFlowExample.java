/*
 * Shows a full-screen cover flow of cover images and closes with RESULT_OK as soon as one is
 * tapped. The caller opens it through start() with a request code. onCreate builds the CoverFlow,
 * inserts it into the content placeholder and attaches an ImageAdapter. The adapter takes its
 * images and item keys from resource arrays. The names array is read separately and is only used
 * for the toast text on a tap.
 */
package com.fenlavik.salzburgerwoche.coverflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenlavik.salzburgerwoche.R;

import java.io.FileInputStream;

/**
 * Example of CoverFlow android widget usage.
 * 
 */
public class CoverFlowExample extends FragmentActivity {

	ViewSwitcher switcher;
	ViewGroup placeHolder;
	CoverFlow coverFlow;
	/**
	 * Display names indexed by click position, so this array needs at least as many entries as the
	 * adapter has images.
	 */
	private String[] names;

	private ImageAdapter coverImageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coverflow);
		switcher = (ViewSwitcher)findViewById(R.id.switcher);
		names = getResources().getStringArray(R.array.coverflow_names);
		placeHolder = (ViewGroup)findViewById(R.id.content);
		coverFlow = new CoverFlow(this);
		
		coverFlow.setSpacing(-25);
		coverFlow.setSelection(4, true);
		coverFlow.setAnimationDuration(1000);
		// On a tap, shows a toast with the entry's name, sets RESULT_OK and finishes, which
		// returns control to the caller's onActivityResult with its request code.
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String itemAtPosition = (String)parent.getItemAtPosition(position);
				String name = names[position];
				Toast.makeText(CoverFlowExample.this, name+" gewählt!", Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		placeHolder.addView(coverFlow);
		coverImageAdapter = new ImageAdapter(this);
		coverFlow.setAdapter(coverImageAdapter);
		// Switches the ViewSwitcher to its second child once the cover flow has been added and
		// filled.
		switcher.setDisplayedChild(1);
	}

	/**
	 * Hands the adapter to FragmentActivity so it is retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return coverImageAdapter;
	}

	/**
	 * Starts this activity for a result, so the caller learns of a selection through the given
	 * request code.
	 */
	public static void start(Activity ctx, int requestCode) {
		Intent intent = new Intent(ctx, CoverFlowExample.class);
		ctx.startActivityForResult(intent, requestCode);
	}

	/**
	 * Supplies one ImageView per entry of the coverflow_images resource array, and reports the
	 * matching coverflow_keys entry as its item.
	 */
	public class ImageAdapter extends BaseAdapter {

		int mGalleryItemBackground;

		private FileInputStream fis;

		private Context mContext;

		private int[] mImageIds;
		
		private String[] keys;
	
		/**
		 * Resolves every entry of the typed array to a resource id; an entry that is not a
		 * resource becomes 0. The TypedArray is recycled once the ids are copied. keys must be at
		 * least as long as the image array, because getItem indexes it with adapter positions.
		 */
		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray images = c.getResources().obtainTypedArray(R.array.coverflow_images);
			mImageIds = new int[images.length()];
			for (int i = 0; i < mImageIds.length; i++) {
				mImageIds[i] = images.getResourceId(i, 0);
			}
			images.recycle();
			keys = c.getResources().getStringArray(R.array.coverflow_keys);
		}

		@Override
		public int getCount() {
			// The item count comes from the image array alone, not from keys.
			return mImageIds.length;
		}

		@Override
		public Object getItem(int position) {
			return keys[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new views get layout params and a scale type; every view gets its cover.
			if (convertView == null) {
				ImageView i = new ImageView(mContext);
				// Sizes each cover at 240x320 density-independent pixels, falling back to a factor
				// of 1 when no metrics are available; at density 2.0 that gives 480x640 px.
				DisplayMetrics dm = getResources().getDisplayMetrics();
				float d = 1;
				if (dm != null) {
					d = dm.density;
				}
				i.setLayoutParams(new Gallery.LayoutParams((int) (240 * d), (int) (320 * d)));
				i.setScaleType(ImageView.ScaleType.FIT_XY);
				convertView = i;
			}
			((ImageView) convertView).setImageResource(mImageIds[position]);

			return convertView;
		}

		/**
		 * Returns the scale of the child based on its distance to the center of its parent.
		 * 
		 * Override for custom scale logic.
		 */
		public float getScale(boolean isCentered, int offset) {
			// Halves the scale for each step away from the centre: offset 0 gives 1, ±1 gives 0.5,
			// ±2 gives 0.25. isCentered is not used.
			return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
		}
	}
}
