/*
 * Static helpers that turn a page into a bitmap. High-resolution images come from the
 * application's download manager, with an optional sample size passed through. Thumbnails are
 * decoded directly from the file the page reports, using low-memory decode options.
 */
package at.apa.pdfwlclient.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.apa.pdfwlclient.Application;

import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.io.File;

public class ImageDataProvider {

	public static Bitmap fetchHighresBitmapFromFilesystem(IPage page,
			int sampleSize) {
		return Application.getDownloadManager().readHighResImage(page,
				sampleSize);
	}

	public static Bitmap fetchHighresBitmapFromFilesystem(IPage page) {
		// A sample size of 1 asks for the full resolution.
		return fetchHighresBitmapFromFilesystem(page, 1);
	}

	public static Bitmap fetchThumbnailBitmapFromFilesystem(IPage page) {
		page.getOwner();
		File thumbLoc = page.getThumbnail();

		// RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888. The 16 KB temp
		// buffer is reused during decoding. Purgeable lets older Android versions drop the pixel
		// memory and decode it again.
		BitmapFactory.Options bmpFctOptions = new BitmapFactory.Options();
		bmpFctOptions.inTempStorage = new byte[16 * 1024];
		bmpFctOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bmpFctOptions.inPurgeable = true;

		Bitmap d = null;
		// A page without a thumbnail file yields null rather than an exception.
		if (thumbLoc != null) {
			d = BitmapFactory.decodeFile(
					thumbLoc.getAbsolutePath(), bmpFctOptions);
		}
		return d;

	}

	public static Bitmap fetchPlaceholderBitmapFromFilesystem() {
		return null;
	}

	private static void loadImages(ISubIssue subgroup) {
		for (final IPage page : subgroup.getPages()) {
			fetchJPGForPage(page);
		}

	}

	private static void fetchJPGForPage(final IPage page) {
	}

	public static IPage getPreviousPage(IPage selectedPage) {
		return null;
	}

	public static IPage getNextPage(IPage selectedPage) {
		return null;
	}
}
