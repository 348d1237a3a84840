/*
 * Binds URL strings to ImageViews for a SimpleAdapter by handing them to the shared Universal
 * Image Loader, which loads them with memory and disk caching and power-of-two subsampling. A
 * custom displayer passes each loaded bitmap and the screen density to Utils.getHalfSizeBitmap and
 * shows the result.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.fenlavik.salzburgerwoche.util.Utils;

import java.io.File;

public class DownloadViewBinder implements SimpleAdapter.ViewBinder {
    private static final String TAG = "SalzburgerWoche";
    public static final String ID = "ID";
    public static final String OBJECT = "OBJECT";
    public static final String IMAGE = "IMAGE";
    public static final String FRAME = "FRAME";

    float density;
    File downloadDir;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    Activity ctx;

    public DownloadViewBinder(Activity ctx, File downloadDir) {
        this.downloadDir = downloadDir;
        this.ctx = ctx;

        DisplayMetrics metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen density is read once here and used by the displayer for every image.
        density = metrics.density;

        options = new DisplayImageOptions.Builder()
        .cacheInMemory()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .displayer(new BitmapDisplayer() {

            @Override
            public Bitmap display(Bitmap bitmap, ImageView imageView) {
                Bitmap resizedBitmap = Utils.getHalfSizeBitmap(bitmap, density);
                imageView.setImageBitmap(resizedBitmap);
                return resizedBitmap;
            }

        }).build();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        boolean result = false;

        // Returning false for any other view leaves the binding to SimpleAdapter's default; for an
        // ImageView, data must be a String URL or the cast fails.
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            String url = (String) data;
            imageLoader.displayImage(url, iv, options);
            result = true;
        }
        return result;
    }


}
