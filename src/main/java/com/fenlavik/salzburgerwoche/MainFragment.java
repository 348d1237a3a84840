/*
 * Shows the kiosk's main magazines in a cover flow, with its secondary and special magazines as
 * two rows of tappable tiles and an ad banner in a web view. Data comes from the host's getKiosk()
 * on each updateData call. afterViews creates the cover flow first, and updateData does nothing
 * until both the cover flow and a kiosk exist. Covers are loaded through the shared image loader
 * and shown at half size.
 */
package com.fenlavik.salzburgerwoche;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ViewById;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.fenlavik.salzburgerwoche.coverflow.CoverFlow;
import com.fenlavik.salzburgerwoche.util.Utils;
import com.selvivex.epaper.model.Kiosk;
import com.selvivex.epaper.model.Magazine;
import com.selvivex.lib.Log;

import java.util.List;

@EFragment(R.layout.fragment_main)
public class MainFragment extends MainAbstractFragment {
	public static final String TAG = "MAIN";

	@InstanceState
	Kiosk kiosk;

	@ViewById(R.id.coverflow_title)
	TextView coverflowTitle;

	@ViewById(R.id.fragment_main)
	View content;

	@ViewById(R.id.fragment_main_secondary)
	LinearLayout secondary;

	@ViewById(R.id.fragment_main_special)
	LinearLayout special;

	@ViewById(R.id.gallery)
	Gallery gallery;
	
	@ViewById(R.id.adWebView)
	WebView adWebView;
	
	@ViewById(R.id.coverflow_content)
	FrameLayout coverFlowContainer;
	
	private CoverFlow coverFlow;

	int contentType;

	int max = Integer.MAX_VALUE;
	int startHalfMax = max/2;
	
	ImageLoader imageLoader;
	DisplayImageOptions options;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		
		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.NONE)
		.displayer(new BitmapDisplayer() {			
			@Override
			public Bitmap display(Bitmap bitmap, ImageView imageView) {
				Bitmap tmp = Utils.getHalfSizeBitmap(bitmap, density);
				imageView.setImageBitmap(tmp);
				return tmp;
			}
		}).build();
	}
	
	@AfterViews
	public void afterViews() {
		coverFlow = setupCoverFlow(coverFlowContainer, coverflowTitle);
		updateData();
	}

	/**
	 * Steps run in order, and the first exception is logged and ends the pass, so a failure in
	 * setupLeft leaves the special row and the ad untouched.
	 */
	private void _updateData(int selected, Kiosk kiosk) {
		try {
			setupCoverflow(kiosk);
			setTouchListener(coverFlow);
			// Restores the position captured in updateData, because setupCoverflow has just moved
			// the selection to the middle.
			setGalleryToStart(coverFlow, selected);
			setupLeft(kiosk);
			setupRight(kiosk);
			setupAdWebView();
		} catch (Exception e) {
			Log.w("setup data failed", e);
		}
	}
	
	private void setupAdWebView(){
		String taCode = getString(R.string.taBannerCodeKiosk);
		String str = getString(R.string.taBannerUrl, taCode);
		
		android.util.Log.d("SalzburgerWoche", "URL: "+str);
		
		if(adWebView != null){
			getAbstractActivity().setupAdWebView(adWebView);
			adWebView.loadUrl(str);
		}
	}

	private void setupLeft(Kiosk kiosk) {
		setup(secondary, kiosk.getSecondaryMagazines());
	}

	private void setupRight(Kiosk kiosk) {
		setup(special, kiosk.getSpecialMagazines());
	}

	private void setup(LinearLayout layout, List<Magazine> list){	
		// Cleared first so repeated updates replace the tiles instead of appending to them.
		layout.removeAllViews();
		for (final Magazine m : list) {
			View view = getLayoutInflater(null).inflate(R.layout.grid_item, layout, false);
			view.setBackgroundResource(R.drawable.selectable_background_salzburgerwoche);
			// The magazine is kept on the view's tag and read back in the click listener.
			view.setTag(m);
			ImageView iv = (ImageView) view.findViewById(R.id.grid_image);
			com.selvivex.lib.Utils.t(view, R.id.grid_text, m.getTitle());
			
			imageLoader.displayImage(m.getSmallImage(), iv, options);
			
			layout.addView(view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startMagazineView((Magazine) v.getTag());
				}
			});
		}
	}

	/**
	 * Delegates to the host's reloadKiosk, which later calls back into updateData.
	 */
	public void reload() {
		activity.reloadKiosk();
	}

	@Override
	public void updateData() {
		Kiosk kiosk = activity.getKiosk();
		if (kiosk != null) {
			if (coverFlow != null) {
				updateData(kiosk);
			}
		}
	}

	public void updateData(Kiosk kiosk) {
		// Read before the adapter is replaced, so the user's place in the cover flow survives the
		// refresh.
		int selected = coverFlow.getSelectedItemPosition();
		_updateData(selected, kiosk);
	}

	private void setupCoverflow(Kiosk kiosk) {
		coverFlow.setAdapter(new CoverFlowAdapter(getActivity(), kiosk.getMainMagazines()));
		// Integer.MAX_VALUE / 2 is 1073741823, which leaves room to scroll far in both directions.
		coverFlow.setSelection(Integer.MAX_VALUE / 2); // start at center (/2 max)
	}

}
