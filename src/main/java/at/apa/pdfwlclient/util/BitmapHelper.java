package at.apa.pdfwlclient.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;

/**
 * Utility Class for Bitmap Operations
 * 
 */
public class BitmapHelper {

	/**
	 * adjusts the opacity of the given bitmap
	 * 
	 * @param bitmap
	 * @param opacity
	 * @return a bitmap with applied opacity
	 * 
	 */
	public static Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
		// An immutable bitmap is copied to a mutable ARGB_8888 one, so only then is the caller's
		// bitmap left untouched. A mutable input is changed in place and returned.
		Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
       
		Canvas canvas = new Canvas(mutableBitmap);
		
		// Masks opacity to 0..255 and puts it in the alpha byte with black RGB. For example, 128
		// gives 0x80000000.
		int colour = (opacity & 0xFF) << 24;

		// DST_IN keeps the bitmap's colours and multiplies its alpha by the colour's alpha. So 255
		// leaves it unchanged, 128 about halves it, and 0 makes it fully transparent.
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        
		return mutableBitmap;
	}

	/**
	 * Turns a Resource into a transparent Icon with correctly rounded width and height
	 * 
	 * @param resId ID of the Resource
	 * @param zx Zoom lvl
	 * @param zy Zoom lvl
	 * @param dpAdd Scale factor applied to the icon dimensions
	 * @param res The resources to decode from
	 * @return The re-created icon
	 */
	public static Bitmap getIcon(int resId, float zx, float zy, float dpAdd, Resources res) {
		// Zoom levels below 1 are raised to 1, so the icon is never enlarged past its decoded size
		// by zoom, and the division below never uses zero or a negative number.
		zx = zx<1 ? 1 : zx;
		zy = zy<1 ? 1 : zy;
		
		Bitmap icon = BitmapFactory.decodeResource(res, resId);
		Bitmap icon1 = Bitmap.createBitmap(icon);

		// Float division, rounded up. For example, width 101 at zoom 2 gives 50.5, which becomes
		// 51. With dpAdd 1.5 this is 76.5, which the int cast below truncates to 76.
		float widthIcon = (float)Math.ceil(icon1.getWidth() / zx);
		float heightIcon = (float)Math.ceil(icon1.getHeight() / zy);
		
		if (dpAdd != 1) {
			widthIcon *= dpAdd;
			heightIcon *= dpAdd;
		}
		
		return Bitmap.createScaledBitmap(icon1, (int)widthIcon, (int)heightIcon, true);
	}

	/**
	 * Turns a File into a transparent Icon with correctly rounded width and height
	 * 
	 * @param file The File
	 * @param zx Zoom lvl
	 * @param zy Zoom lvl
	 * @param dpAdd Scale factor applied to the icon dimensions
	 * @return The re-created icon, or null when the file is missing or cannot be decoded
	 */
	public static Bitmap getIcon(String file, float zx, float zy, float dpAdd) {
		// Same clamping as the resource variant: zoom below 1 counts as 1.
		zx = zx<1 ? 1 : zx;
		zy = zy<1 ? 1 : zy;
		
		Bitmap icon = BitmapFactory.decodeFile(file);
		if (icon == null) {
			return null;
		}
		Bitmap icon1 = Bitmap.createBitmap(icon);

		// Same as the resource variant: divide by zoom and round up, then the dpAdd factor is
		// applied and the int cast truncates.
		float widthIcon = (float)Math.ceil(icon1.getWidth() / zx);
		float heightIcon = (float)Math.ceil(icon1.getHeight() / zy);
		
		if (dpAdd != 1) {
			widthIcon *= dpAdd;
			heightIcon *= dpAdd;
		}
		
		return Bitmap.createScaledBitmap(icon1, (int)widthIcon, (int)heightIcon, true);
	}
	
	public static void recycleImageZoomViewBitmap(ImageZoomView imageZoomView) {
		// A null view is ignored. The callback is detached and the bitmap recycled before every
		// image reference on the view is cleared.
		if (imageZoomView != null) {
			Drawable drawable = imageZoomView.getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			Bitmap bmp = imageZoomView.getBitmap();
			if (bmp != null) {
				bmp.recycle();
			}
			imageZoomView.setImage(null);
			imageZoomView.setImageDrawable(null);
			imageZoomView.setImageBitmap(null);
			imageZoomView.setBackgroundDrawable(null);
		}
	}
	
}
