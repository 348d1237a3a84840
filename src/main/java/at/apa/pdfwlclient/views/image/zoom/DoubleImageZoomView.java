/*
 * Displays one page or a pair of pages side by side in a zoomable view by building a single bitmap
 * from thumbnails or high-resolution page images read from the filesystem. The set…Image methods
 * record the page pair and draw each page into its half of an RGB_565 canvas. They keep the result
 * in the inherited weak bitmap reference and update pageWidth, pageHeight and mAspectQuotient. As
 * a download-manager observer, priorityPageDownloaded re-renders the held pages once they exist,
 * hides the parent's progress bars and unregisters. Offsets and scales computed for pages of
 * unequal size are kept in fields with public accessors.
 */
package at.apa.pdfwlclient.views.image.zoom;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.IDownloadManager;
import at.apa.pdfwlclient.util.ImageDataProvider;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import java.lang.ref.WeakReference;
import java.util.Observer;
import java.util.Vector;

/**
 * Custom ImageView which displays a double Page and zooms
 */
public class DoubleImageZoomView extends ImageZoomView implements Observer, IDownloadManager.Observer {

	private static final String TAG = "DoubleImageZoomView";
	/**
	 * The pages in the left and right halves; either may be null, and the download callback
	 * re-renders only for a page that equals one of them.
	 */
	private IPage mLeftPage;
	private IPage mRightPage;

	/**
	 * Page numbers awaiting completion; checkLeftPageCompleted compares against the left one.
	 */
	public String incompleteLeftPageNumber;
	public String incompleteRightPageNumber;

	/**
	 * Vertical offset of each page in the composite, and the factor by which the narrower page was
	 * enlarged to the shared width; 0 and 1 mean no adjustment.
	 */
	private float offsetYLeftPage = 0;
	private float offsetYRightPage = 0;
	private float scaleRightPage = 1;
	private float scaleLeftPage = 1;

	/**
	 * While leftPageComplete is false, checkLeftPageCompleted can match a page against
	 * incompleteLeftPageNumber.
	 */
	public boolean leftPageComplete = true;
	public boolean rightPageComplete = true;

	private Application application;

	/**
	 * The hosting Activity's application must be this app's Application subclass, or the cast
	 * throws ClassCastException; it is kept to reach the download manager later.
	 */
	public DoubleImageZoomView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		application = (Application) context.getApplication();

	}

	public DoubleImageZoomView(Activity context) {
		super(context);
		this.mContext = context;
		application = (Application) context.getApplication();
	}

	/**
	 * Clears the selection flag that gates re-rendering in priorityPageDownloaded. Recycles the
	 * current bitmap if the weak reference still holds it, then shows the combined thumbnail of
	 * the stored pages.
	 */
	public void deselectImageView() {
		super.isSelected = false;
		Bitmap tmp = this.mBitmap.get();
		if (tmp != null) {
			tmp.recycle();
		}
		this.mBitmap = null;

		Bitmap thumbnail = getDoublePageThumbnail(getLeftPage(), getRightPage());
		this.mBitmap = new WeakReference<Bitmap>(thumbnail);
		setImageBitmap(null);
		setImageBitmap(thumbnail);
	}

	public void setThumbnailForImageView(IPage page) {
		Bitmap thumbnail = ImageDataProvider.fetchThumbnailBitmapFromFilesystem(page);
		this.mBitmap = new WeakReference<Bitmap>(thumbnail);
		this.setImageBitmap(thumbnail);
		setImage(thumbnail);
	}

	/**
	 * Joins two thumbnails edge to edge at their own sizes, so the result is as wide as both and
	 * as tall as the left one, while pageWidth and pageHeight get the pages' dimensions. The drawn
	 * thumbnails come from the stored pages and the sizes from the arguments; deselectImageView
	 * passes the stored pages, so both agree there.
	 */
	public Bitmap getDoublePageThumbnail(IPage leftPage, IPage rightPage) {

		// A view with a single page has no other thumbnail, so that page's thumbnail is shown alone.
		if (leftPage == null || rightPage == null) {
			IPage page = leftPage != null ? leftPage : rightPage;
			setWidth(page.getWidth());
			setHeight(page.getHeight());
			return ImageDataProvider.fetchThumbnailBitmapFromFilesystem(page);
		}

		Bitmap bitmap;
		Bitmap bitmap1 = ImageDataProvider.fetchThumbnailBitmapFromFilesystem(mLeftPage);
		Bitmap bitmap2 = ImageDataProvider.fetchThumbnailBitmapFromFilesystem(mRightPage);

		bitmap = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth(), bitmap1.getHeight(), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bitmap1, 0, 0, paint);
		canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, paint);

		// The sources are recycled once copied, so only the returned composite stays usable.
		bitmap1.recycle();
		bitmap2.recycle();
		setWidth(leftPage.getWidth() + rightPage.getWidth());
		setHeight(leftPage.getHeight());

		return bitmap;
	}

	/**
	 * Sets the thumbnail for a double page view.
	 */
	public void setDoubleThumbnailForImageView(IPage leftPage, IPage rightPage) {

		Bitmap bitmap1 = null;
		Bitmap bitmap2 = null;

		if (leftPage != null) {
			bitmap1 = ImageDataProvider.fetchThumbnailBitmapFromFilesystem(leftPage);
		}

		if (rightPage != null) {
			bitmap2 = ImageDataProvider.fetchThumbnailBitmapFromFilesystem(rightPage);
		}

		int width = 0, height = 0;

		// If neither thumbnail could be read, no composite is built, the bitmap already referenced
		// is shown again, and pageWidth and pageHeight become zero.
		if (bitmap1 != null || bitmap2 != null) {

			int width1 = 0, height1 = 0;

			if (bitmap1 != null) {

				// Each thumbnail is fitted to its page's aspect ratio: the side with the smaller
				// page-to-thumbnail ratio keeps its thumbnail size and the other is derived.
				// Example: page 1000×1500, thumbnail 100×140 gives ratios 10 and about 10.71, so
				// width stays 100 and height becomes 1500 / 10 = 150.
				float aspectLeft = leftPage.getWidth() / (float) bitmap1.getWidth();
				float aspectLeftHeight = leftPage.getHeight() / (float) bitmap1.getHeight();

				if (aspectLeft < aspectLeftHeight) {
					width1 = bitmap1.getWidth();
					height1 = (int) (leftPage.getHeight() / aspectLeft);
				} else {
					width1 = (int) (leftPage.getWidth() / aspectLeftHeight);
					height1 = bitmap1.getHeight();
				}
				width = width1;
				height = height1;
			}

			int width2 = 0, height2 = 0;

			if (bitmap2 != null) {

				// Same fitting as on the left; when only one thumbnail exists, its size alone
				// decides the composite.
				float aspectRight = rightPage.getWidth() / (float) bitmap2.getWidth();
				float aspectRightHeight = rightPage.getHeight() / (float) bitmap2.getHeight();

				if (aspectRight < aspectRightHeight) {
					width2 = bitmap2.getWidth();
					height2 = (int) (rightPage.getHeight() / aspectRight);
				} else {
					width2 = (int) (rightPage.getWidth() / aspectRightHeight);
					height2 = bitmap2.getHeight();
				}

				width = width2;
				height = height2;
			}

			// use the dimensions of the wider thumbnail
			if ((width1 != 0) && (width2 != 0)) {
				// Both halves share one size, so the narrower thumbnail is stretched into the
				// wider one's box; a tie picks the left.
				if (width1 >= width2) {
					width = width1;
					height = height1;
				} else {
					width = width2;
					height = height2;
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			if (bitmap1 != null) {
				canvas.drawBitmap(bitmap1, new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight()), new Rect(0, 0, width, height), paint);

			} else {
				// A missing left page gets the viewer background; a missing right half is left as
				// created.
				paint.setColor(getResources().getColor(R.color.viewer_background));
				canvas.drawRect(new Rect(0, 0, bitmap.getWidth() / 2, bitmap.getHeight()), paint);
			}
			if (bitmap2 != null) {
				canvas.drawBitmap(bitmap2, new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight()), new Rect(width, 0, width * 2, height), paint);
			}

			mBitmap = new WeakReference<Bitmap>(bitmap);
		}

		this.setImageBitmap(mBitmap.get());

		invalidate();

		// pageWidth receives one half's width, not the composite's.
		setWidth(width);
		setHeight(height);

		if (bitmap1 != null)
			bitmap1.recycle();
		if (bitmap2 != null)
			bitmap2.recycle();
	}

	public IPage getLeftPage() {
		return mLeftPage;
	}

	public void setLeftPage(IPage leftPage) {
		mLeftPage = leftPage;
	}

	public IPage getRightPage() {
		return mRightPage;
	}

	public void setRightPage(IPage rightPage) {
		mRightPage = rightPage;
	}

	/**
	 * Besides showing the bitmap, passes the view size and bitmap size to mAspectQuotient and
	 * notifies its observers, skipped for a null bitmap. When a right page is stored, its
	 * dimensions then overwrite the pageWidth and pageHeight the caller set, as in setPageImage.
	 */
	@Override
	public void setImage(Bitmap bitmap) {
		mBitmap = new WeakReference<Bitmap>(bitmap);
		if (mBitmap.get() != null) {
			if (getLeftPage() != null) {
				Log.d(TAG, "Set Image (Smartphone) for ImageView: " + getLeftPage().getNumber() + " Size: " + "Width: " + mBitmap.get().getWidth() + " Height: " + mBitmap.get().getHeight());
			}
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.get().getWidth(), mBitmap.get().getHeight());
			Log.i(TAG, "getWidth: " + getWidth() + "getHeight: " + getHeight());
			mAspectQuotient.notifyObservers();
		}
		this.setImageBitmap(mBitmap.get());
		invalidate();

		if (mRightPage != null) {
			setWidth(mRightPage.getWidth());
			setHeight(mRightPage.getHeight());
		}

	}

	/**
	 * Pages with blocks carrying paintable overlay icons are rendered through
	 * paintOverlayIconsOnBitmap; others are loaded straight from the filesystem.
	 */
	public void setPageImage(IPage page) {

		Vector<Block> paintableOverlayIcons = this.getBlocksWithPaintableOverlayIcons(page);

		Bitmap bitmap;

		if (paintableOverlayIcons.size() > 0) {
			bitmap = paintOverlayIconsOnBitmap(page, paintableOverlayIcons);
		} else {
			bitmap = ImageDataProvider.fetchHighresBitmapFromFilesystem(page);
		}

		setWidth(page.getWidth());
		setHeight(page.getHeight());

		this.setImage(bitmap);
	}

	/**
	 * Both halves take the wider page's width. The narrower page is scaled by that width divided
	 * by its own. If this makes it taller, the canvas grows to its height and the other page gets
	 * the difference as a vertical offset.
	 */
	public void setDoublePageImage(IPage leftPage, IPage rightPage) {

		mLeftPage = leftPage;
		mRightPage = rightPage;

		if (leftPage != null || rightPage != null) {

			int width = 0, height = 0;
			int heightRight = 0;
			int heightLeft = 0;

			if (leftPage != null && rightPage != null) {
				// Example: left 1000×1400, right 800×1200. Left is wider, so width is 1000, height
				// 1400, scaleRightPage 1.25 and heightRight 1500; below, preHeight becomes 1500
				// and offsetYLeftPage 100. With equal widths the else branch runs and
				// scaleLeftPage is 1.
				if (leftPage.getWidth() > rightPage.getWidth()) {
					width = (int) leftPage.getWidth();
					height = (int) leftPage.getHeight();
					scaleRightPage = width / rightPage.getWidth();
					heightRight = (int) (rightPage.getHeight() * scaleRightPage);

				} else {
					width = (int) rightPage.getWidth();
					height = (int) rightPage.getHeight();
					scaleLeftPage = width / leftPage.getWidth();
					heightLeft = (int) (leftPage.getHeight() * scaleLeftPage);
				}
			} else {

				if (leftPage == null) {
					width = (int) rightPage.getWidth();
					height = (int) rightPage.getHeight();

				}

				if (rightPage == null) {
					width = (int) leftPage.getWidth();
					height = (int) leftPage.getHeight();
				}
			}

			// Scales and offsets are only written on the branches that compute them and are not
			// reset, so a field can keep its value from an earlier spread.
			int preHeight = 0;

			if (heightLeft > height && heightRight == 0) {
				preHeight = heightLeft;
				offsetYRightPage = heightLeft - height;
				setHeight(heightLeft);
			} else if (heightRight > height && heightLeft == 0) {
				preHeight = heightRight;
				offsetYLeftPage = heightRight - height;
				setHeight(heightRight);
			} else {
				preHeight = height;
				setHeight(height);

			}

			Bitmap bitmap = Bitmap.createBitmap(width * 2, preHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			Bitmap bitmap1;
			if (leftPage != null) {
				bitmap1 = ImageDataProvider.fetchHighresBitmapFromFilesystem(mLeftPage);
				Rect src = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
				// A scaled page is drawn at its scaled height from the top; if that is shorter
				// than the canvas, the rest of its half stays as created.
				Rect dst = (heightLeft != 0) ? new Rect(0, 0, width, heightLeft) : new Rect(0, 0, width, height);
				canvas.drawBitmap(bitmap1, src, dst, paint);
				bitmap1.recycle();

			} else {
				paint.setColor(getResources().getColor(R.color.viewer_background));
				canvas.drawRect(new Rect(0, 0, bitmap.getWidth() / 2, bitmap.getHeight()), paint);
			}

			Bitmap bitmap2;

			if (rightPage != null) {
				bitmap2 = ImageDataProvider.fetchHighresBitmapFromFilesystem(mRightPage);
				Rect src = new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
				Rect dst = (heightRight != 0) ? new Rect(width, 0, width * 2, heightRight) : new Rect(width, 0, width * 2, height);
				canvas.drawBitmap(bitmap2, src, dst, paint);
				bitmap2.recycle();
			} else {
				paint.setColor(getResources().getColor(R.color.viewer_background));
				canvas.drawRect(new Rect(width, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
			}

			// Overlay icons go onto the finished composite after both pages, with the last
			// argument false for the left page and true for the right.
			if (mLeftPage != null) {
				Vector<Block> paintableOverlayIcons = this.getBlocksWithPaintableOverlayIcons(mLeftPage);
				if (paintableOverlayIcons.size() > 0) {
					paintOverlayIconsOnBitmap(bitmap, mLeftPage, paintableOverlayIcons, false);
				}
			}

			if (mRightPage != null) {
				Vector<Block> paintableOverlayIcons = this.getBlocksWithPaintableOverlayIcons(mRightPage);
				if (paintableOverlayIcons.size() > 0) {
					paintOverlayIconsOnBitmap(bitmap, mRightPage, paintableOverlayIcons, true);
				}
			}

			mBitmap = new WeakReference<Bitmap>(bitmap);
			this.setImageBitmap(bitmap);
			invalidate();
			// Unlike the thumbnail path, pageWidth here is the full two-page width; pageHeight was
			// set above.
			setWidth(width * 2);
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.get().getWidth(), mBitmap.get().getHeight());
			mAspectQuotient.notifyObservers();
		}
	}

	/**
	 * Re-registers this view as an observer of whatever mState holds after the superclass call,
	 * removing it first so a single registration remains.
	 */
	@Override
	public void setZoomState(ZoomState state) {
		super.setZoomState(state);
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState.addObserver(this);
	}

	private void setWidth(float width) {
		pageWidth = width;
	}

	private void setHeight(float height) {
		pageHeight = height;
	}

	/**
	 * When leftPageComplete is false, incompleteLeftPageNumber must be non-null; on a number match
	 * the page becomes the stored left page.
	 */
	private boolean checkLeftPageCompleted(IPage page) {

		if (!leftPageComplete && incompleteLeftPageNumber.equals(page.getNumber())) {
			mLeftPage = page;
			return true;

		} else
			return false;
	}

	private boolean checkRightPageCompleted(IPage page) {

		if (!leftPageComplete && incompleteLeftPageNumber.equals(page.getNumber())) {
			mRightPage = page;
			return true;
		} else
			return false;

	}

	/**
	 * Page updates and widget changes are posted to the view's handler; when the view has no
	 * handler, as when it is not attached, the callback does nothing.
	 */
	@Override
	public void priorityPageDownloaded(final IPage page) {
		Log.d("TAG", " ### ImageZoomView got the PageDownload finished callback:" + page.getNumber());
		// The double page is redrawn only when its right page and any left page exist. Otherwise
		// only a left page is checked.
		if (mRightPage != null && (mLeftPage == null || mLeftPage.exists()) && mRightPage.exists()) {
			if (this.getHandler() != null)
				this.getHandler().post(new WeakReference<Runnable>(new Runnable() {

					@Override
					public void run() {

						// Only a selected view re-renders, and only for a page it holds; the
						// progress bars are hidden and the observer removed in every case.
						if (isSelected && (page.equals(mLeftPage) || page.equals(mRightPage))) {
							if (mLeftPage != null && mRightPage != null) {
								setDoublePageImage(mLeftPage, mRightPage);
							} else if (mLeftPage != null) {
								setPageImage(mLeftPage);
							} else {
								setPageImage(mRightPage);
							}
						}
						invalidate();
						// The parent must be a FrameLayout whose child 1 is a ProgressBar; child 2
						// is optional, since getChildAt returns null past the last child.
						ProgressBar loading = ((ProgressBar) ((FrameLayout) getParent()).getChildAt(1));
						loading.setVisibility(View.INVISIBLE);

						ProgressBar loading2 = ((ProgressBar) ((FrameLayout) getParent()).getChildAt(2));
						if (loading2 != null) {
							loading2.setVisibility(View.INVISIBLE);
						}
						// After one handled download the view stops listening, so later priority
						// downloads do not reach it.
						application.getDownloadManager().unRegisterPriorityObserver(DoubleImageZoomView.this);
					}
				}).get());
		} else {
			if (mLeftPage != null && mLeftPage.exists()) {
				if (this.getHandler() != null)
					this.getHandler().post(new WeakReference<Runnable>(new Runnable() {

						@Override
						public void run() {

							if (isSelected && page.equals(mLeftPage)) {
								// In landscape the left page is shown with its partner, which may
								// be null and then leaves the right half background-filled; in
								// portrait it is shown alone.
								if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
									setDoublePageImage(mLeftPage, mRightPage);
								} else {
									setPageImage(mLeftPage);
								}
							}
							ProgressBar loading = ((ProgressBar) ((FrameLayout) getParent()).getChildAt(1));
							loading.setVisibility(View.INVISIBLE);
							ProgressBar loading2 = ((ProgressBar) ((FrameLayout) getParent()).getChildAt(2));
							if (loading2 != null) {
								loading2.setVisibility(View.INVISIBLE);
							}
							application.getDownloadManager().unRegisterPriorityObserver(DoubleImageZoomView.this);
						}
					}).get());
			}
		}
	}

	/**
	 * The other download events are accepted but ignored by this view.
	 */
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

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

	/**
	 * setDoublePageImage computes these values; the accessors let other code read or replace them.
	 */
	public void setOffsetYLeftPage(float offsetYLeftPage) {
		this.offsetYLeftPage = offsetYLeftPage;
	}

	public float getOffsetYLeftPage() {
		return offsetYLeftPage;
	}

	public float getOffsetYRightPage() {
		return offsetYRightPage;
	}

	public void setOffsetYRightPage(float offsetYRightPage) {
		this.offsetYRightPage = offsetYRightPage;
	}

	public float getScaleRightPage() {
		return scaleRightPage;
	}

	public void setScaleRightPage(float scaleRightPage) {
		this.scaleRightPage = scaleRightPage;
	}

	public float getScaleLeftPage() {
		return scaleLeftPage;
	}

	public void setScaleLeftPage(float scaleLeftPage) {
		this.scaleLeftPage = scaleLeftPage;
	}

}
