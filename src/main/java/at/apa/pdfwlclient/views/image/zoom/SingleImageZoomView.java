package at.apa.pdfwlclient.views.image.zoom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.IDownloadManager;
import at.apa.pdfwlclient.util.ImageDataProvider;

import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import java.lang.ref.WeakReference;
import java.util.Observer;

/**
 * Custom ImageView which displays a single page and zooms. Used by the smartphone viewer, one view
 * per page.
 */
public class SingleImageZoomView extends ImageZoomView implements Observer, IDownloadManager.Observer {

	private static final String TAG = "SingleImageZoomView";
	private IPage mPage;

	public SingleImageZoomView(Activity context) {
		super(context);
		this.mContext = context;
	}

	public IPage getPage() {
		return mPage;
	}

	/**
	 * The page size is kept as well, since onDraw maps bitmaps wider than 1000 px in page
	 * coordinates.
	 */
	public void setPage(IPage page) {
		mPage = page;
		pageWidth = page.getWidth();
		pageHeight = page.getHeight();
	}

	/**
	 * Shows the thumbnail of the page, e.g. on the neighbours of the focused page.
	 */
	public void setThumbnailForImageView() {
		Bitmap thumbnail = ImageDataProvider.fetchThumbnailBitmapFromFilesystem(mPage);
		this.mBitmap = new WeakReference<Bitmap>(thumbnail);
		this.setImageBitmap(thumbnail);
		setImage(thumbnail);
	}

	/**
	 * Shows the high-resolution image of the page. The page becomes the selected page, so
	 * setImage paints its overlay icons and taps find its blocks.
	 */
	public void setPageImage() {
		setSelectedPage(mPage);
		setImage(ImageDataProvider.fetchHighresBitmapFromFilesystem(mPage));
	}

	/**
	 * Observes only the given state, so a state handed over earlier no longer redraws this view.
	 */
	@Override
	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		super.setZoomState(state);
		mState.addObserver(this);
	}

	@Override
	public void priorityPageDownloaded(final IPage page) {
		Log.d(TAG, "PageDownload finished callback: " + page.getNumber());
		// Other pages downloaded at priority are ignored; the view stays registered for its own.
		if (page.equals(mPage) && mPage.exists()) {
			// Posting runs the redraw on the view's thread. Without a handler (view not attached),
			// nothing is redrawn and this observer stays registered.
			if (this.getHandler() != null)
				this.getHandler().post(new Runnable() {

					@Override
					public void run() {
						// A page scrolled away in the meantime keeps its thumbnail.
						if (isSelected) {
							setPageImage();
						}
						// The parent FrameLayout holds the progress bar at child index 1.
						ProgressBar loading = (ProgressBar) ((FrameLayout) getParent()).getChildAt(1);
						loading.setVisibility(View.INVISIBLE);
						Application.getDownloadManager().unRegisterPriorityObserver(SingleImageZoomView.this);
					}
				});
		}
	}

	@Override
	public void issueDownloaded(IIssue issue) {

	}

	@Override
	public void pageDownloaded(IPage page) {

	}

	@Override
	public void bytesDownloaded(int bytes, IPage page) {

	}

	@Override
	public void error(Object source, Throwable e) {

	}
}
