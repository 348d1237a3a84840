/*
 * Builds a horizontally scrolling strip of zoomable page views for a phone, one frame per page
 * across every sub-issue, and keeps a previous, visible and next window of loaded images.
 * addImageViews must run first, because it sets display, mPageImageViews and mLinearLayout, which
 * the other methods read. setFocusToPage drops every view's bitmap, then loads the chosen page's
 * high-res image, or a thumbnail plus a priority download, and gives its neighbours thumbnails.
 * setFocus reruns that once after a scroll when focusToPageOnScrollFinished is set, and
 * calculateInitialZoomLevel supplies each view's starting zoom and pan.
 */
package at.apa.pdfwlclient.views;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.util.ImageDataProvider;
import at.apa.pdfwlclient.views.image.zoom.AspectQuotient;
import at.apa.pdfwlclient.views.image.zoom.SingleImageZoomView;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.util.Iterator;
import java.util.LinkedList;

public class SmartphoneHorizontalScrollView
		extends
		BaseHorizontalScrollView {

	public SmartphoneHorizontalScrollView(Activity context) {
		super(context);
		this.mContext = context;
	}

	public SmartphoneHorizontalScrollView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

	}

	/**
	 * Totals the pages of all sub-issues into mData, then adds one frame per page in issue order.
	 * If the activity is finishing, the partly filled layout is returned early.
	 */
	public LinearLayout addImageViews() {
		display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		mPageImageViews = new LinkedList<ImageView>();

		mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setId(R.id.scroll_view);

		Iterator<ISubIssue> subIssueIterator = mData.issue.getSubIssues().iterator();
		
		while (subIssueIterator.hasNext()) {
			ISubIssue subIssue = subIssueIterator.next();
			mData.addNumberOfPages(subIssue.getPages().size());
		}

		// A second iterator is needed because the first one is used up by the counting pass.
		subIssueIterator = mData.issue.getSubIssues().iterator();

		while (subIssueIterator.hasNext()) {
			ISubIssue subIssue = subIssueIterator.next();
			int numberOfPages = subIssue.getPages().size();

			for (int i = 0; i < numberOfPages; i++) {
				if (mContext.isFinishing())
					return mLinearLayout;
				else
					addImageViewOfPage(subIssue.getPages().get(i), i,
							numberOfPages);

			}
		}

		// During building only the first view takes focus, so the second view is preset here as
		// the next neighbour. With a single page, mNextImageZoomView keeps its earlier value.
		if (mPageImageViews.size() > 1) {
			mNextImageZoomView = (SingleImageZoomView) mPageImageViews.get(1);
		}

		return mLinearLayout;
	}

	/**
	 * Wraps each page view in a FrameLayout whose child 1 is a progress bar; setFocusToPage and
	 * makeProgressBarVisible find the bar by that position. Both branches give the frame the
	 * display width, so on a 720 px display five pages make a 3600 px strip.
	 */
	public void addImageViewOfPage(IPage page, int index, int numberOfPages) {
		FrameLayout viewer_item = new FrameLayout(mContext);
		SingleImageZoomView imageView = new SingleImageZoomView(mContext);

		imageView.setPage(page);
		imageView.setImage(null);

		mPageImageViews.add(imageView);

		ProgressBar progressBar = new ProgressBar(mContext);
		progressBar.setVisibility(View.INVISIBLE);

		int width = 0;

		// index counts within the current sub-issue, so the first view of the list tells the
		// issue's first page, the only one that becomes the selected page and takes focus.
		if (mPageImageViews.size() == 1) {

			imageView.isFirstPage = true;
			imageView.setSelectedPage(page);
			imageView.setSelected(true);
			imageView.setTag(Integer.valueOf(index));

			mVisibleImageZoomView = imageView;
			mData.setSelectedPage(page, index);

			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					display.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(50, 0, 0, 0);
			imageView.setLayoutParams(lp);

			width = 0;
			width += display.getWidth();
		} else {

			imageView.setSelected(false);
			imageView.setLayoutParams(new FrameLayout.LayoutParams((int) page
					.getWidth(), (int) page.getHeight()));
			width += display.getWidth();

			// Only reached for pages after the issue's first, so a one-page first sub-issue is
			// marked isFirstPage but never isLastPage.
			if (index == numberOfPages - 1)
				imageView.isLastPage = true;
		}

		viewer_item.addView(imageView, width,
				ViewGroup.LayoutParams.MATCH_PARENT);
		viewer_item.addView(progressBar, new FrameLayout.LayoutParams(100, 100,
				Gravity.CENTER));

		mLinearLayout.addView(viewer_item, width,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// The array holds the zoom, pan Y and pan X, in that order.
		Float[] values = calculateInitialZoomLevel(page.getWidth(),
				page.getHeight());
		imageView.initialZoomFactor = values[0];
		imageView.initialPanY = values[1];
		imageView.initialPanX = values[2];

		// The issue's first page is focused as soon as its view exists, which loads its image
		// before the later pages are added.
		if (mPageImageViews.size() == 1)
			setFocusToPage(0, page);
	}

	/**
	 * Looks for the view whose page number and owner both match; if none does, newImageView stays
	 * a new view that is not in the strip. The download branch runs only for a missing page that
	 * is not the first view (tmpIndex != 0). index is used only to show the progress bar.
	 */
	public void setFocusToPage(int index, IPage page) {
		if (page == null) {
			Log.v("TailoredEpaper",
					"Should set focus to page which is null. Do noting");

		} else {
			SingleImageZoomView newImageView = new SingleImageZoomView(mContext);
			Iterator<ImageView> it = mPageImageViews.iterator();
			int tmpIndex = 0, i = 0;

			while (it.hasNext()) {
				SingleImageZoomView view = (SingleImageZoomView) it.next();

				// Dropping every view's bitmap first means that afterwards only the focused page
				// and its neighbours hold images.
				view.setImage(null);

				if ((view != null)
						&& (page != null)
						&& (view.getPage().getNumber().equals(page.getNumber()) && ((page
								.getOwner().equals(view.getPage().getOwner())))))
				{
					newImageView = view;
					tmpIndex = i;
				}
				i++;
			}
			clearImageZoomViews(mPreviousImageZoomView, mVisibleImageZoomView,
					mNextImageZoomView);
			if (!(page.exists())
					&& (tmpIndex != 0))
			{

				// The download is registered with priority, and the view is added as a priority
				// observer, while the thumbnail fills in meanwhile.
				application.getDownloadManager().downloadPage(page, true);

				makeProgressBarVisible(index);

				Bitmap bitmap = ImageDataProvider.fetchThumbnailBitmapFromFilesystem(page);
				newImageView.setImage(bitmap);

				application.getDownloadManager().registerPriorityObserver(newImageView);
			} else {
				newImageView.setSelectedPage(page);

				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

				Bitmap bitmap = ImageDataProvider.fetchHighresBitmapFromFilesystem(page);
				
				if (bitmap != null) {
					ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
					ActivityManager ac = (ActivityManager) mContext
							.getSystemService(Activity.ACTIVITY_SERVICE);

					ac.getMemoryInfo(mi);

					// An immutable bitmap is redrawn at page size into RGB_565 with bitmap
					// filtering, and the original is recycled. At 2 bytes per pixel, a 1000x1400
					// page takes 2,800,000 bytes. This happens only when the memory class is at
					// least 32 MB; otherwise the decoded bitmap is used as is.
					if (!bitmap.isMutable() && ac.getMemoryClass() >= 32) {

						Bitmap outputBmp = Bitmap.createBitmap(
								(int) page.getWidth(), (int) page.getHeight(),
								Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(outputBmp);

						canvas.drawBitmap(bitmap, new Rect(0, 0,
								bitmap.getWidth(), bitmap.getHeight()),
								new Rect(0, 0, (int) page.getWidth(),
										(int) page.getHeight()), p);
						bitmap.recycle();

						newImageView.setImage(outputBmp);
					} else
						newImageView.setImage(bitmap);
				}

				// Once the image is set, the progress bar in the same frame (child 1) is hidden.
				FrameLayout parent = (FrameLayout) newImageView
						.getParent();
				if (parent != null) {
					ProgressBar progressBar = (ProgressBar) parent
							.getChildAt(1);

					if (progressBar != null)
						progressBar.setVisibility(View.INVISIBLE);
				}
			}
			newImageView.setSelected(true);
			mVisibleImageZoomView = newImageView;

			// Neighbours are found from the visible view's position in the list. At either end,
			// the side that is missing keeps its old reference.
			int indexPrevious = mPageImageViews
					.lastIndexOf(mVisibleImageZoomView) - 1;
			int indexNext = mPageImageViews.lastIndexOf(mVisibleImageZoomView) + 1;

			if (indexPrevious >= 0) {
				mPreviousImageZoomView = (SingleImageZoomView) mPageImageViews.get(indexPrevious);
				((SingleImageZoomView) mPreviousImageZoomView)
						.setThumbnailForImageView();
				mPreviousImageZoomView.setSelected(false);
			}
			if (indexNext < mPageImageViews.size()) {
				mNextImageZoomView = (SingleImageZoomView) mPageImageViews.get(indexNext);
				((SingleImageZoomView) mNextImageZoomView)
						.setThumbnailForImageView();
				if (mNextImageZoomView != null)
					mNextImageZoomView.setSelected(false);
			}
			// The global minimum zoom follows the focused page, overriding the value left by the
			// last calculateInitialZoomLevel call.
			Application.MIN_SMARTPHONE_ZOOM_LANDSCAPE = newImageView.initialZoomFactor;
		}
	}
	
	@Override
	public int getIndexForPageNumber(String pageNumber) {
		// Returns the list size when no page matches; for example, with five views and no match
		// the result is 5, one past the last index.
		int index = 0;

		for (ImageView imageView : mPageImageViews) {

			if (((SingleImageZoomView) imageView).getPage().getNumber()
					.equals(pageNumber))
				break;
			else
				index++;
		}
		
		return index;
	}

	/**
	 * Download callbacks are left empty, so progress shows only through the priority observer and
	 * setFocusToPage.
	 */
	@Override
	public void error(Object soure, Throwable e) {}

	@Override
	public void pageDownloaded(IPage page) {}

	@Override
	public void priorityPageDownloaded(IPage page) {}

	@Override
	public void bytesDownloaded(int diff, IPage page) {}

	@Override
	public void setFocus(int l, int t) {
		// Clearing the flag first makes the refocus run once per finished scroll.
		if (focusToPageOnScrollFinished) {
			focusToPageOnScrollFinished = false;
			setFocusToPage(mData.getPageIndex(), mData.getSelectedPage());
		}
	}

	@Override
	protected float getPageLenghtInPx() {
		// Averages the strip width over its frames: 3600 px across 5 frames gives 720 px per page.
		float pagesCount = getLinearLayout().getChildCount();
		float pageLengthInPx = (getLinearLayout().getMeasuredWidth() + 0)
				/ pagesCount;

		return pageLengthInPx;
	}	

	@Override
	public void makeProgressBarVisible(int index) {
		// The frame index matches the position in mPageImageViews, counted across all sub-issues.
		LinearLayout linearLayout = (LinearLayout) getChildAt(0);
		FrameLayout frameLayout = (FrameLayout) linearLayout.getChildAt(index);
		if (frameLayout.getChildAt(1) instanceof ProgressBar)
			((ProgressBar) frameLayout.getChildAt(1))
					.setVisibility(View.VISIBLE);
	}

	@Override
	protected Float[] calculateInitialZoomLevel(float width, float height) {
		Float[] values = new Float[3];
		AspectQuotient quotient = new AspectQuotient();
		quotient.updateAspectQuotient(getMaxWidth(), getMaxHeight(), width,
				height);

		float aspectQuotient = quotient.get();
		float zoomFactor = 1 / aspectQuotient;
		
		Application.MIN_SMARTPHONE_ZOOM_LANDSCAPE = zoomFactor;
		
		if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE){
			values[0] = zoomFactor;
			values[1] = 1 /
				(2 * zoomFactor);
			values[2] = BaseJPGViewerActivity.initial_pan_x;
		}
		else {
			values[0] = 1f;
			values[1] = BaseJPGViewerActivity.initial_pan_y;
			values[2] = BaseJPGViewerActivity.initial_pan_x;		
		}

		return values;
	}
}
