/*
 * A horizontal scroller that shows issue pages as zoomable image views. It keeps previous, visible
 * and next page views and forwards all page-index and selection state to a JPGViewerDataSource.
 * setData must run before any index or selection call, since those methods dereference that data
 * source. mySmoothScrollTo records a target x, and onScrollChanged calls the subclass's setFocus
 * when the scroll reaches it. setMaxHeightPages combines the page sizes with getMaxWidth and
 * getMaxHeight to publish a vertical offset in Application.maxImageViewTop. clearImageZoomViews
 * frees the bitmaps of every page view it can reach.
 */
package at.apa.pdfwlclient.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.IDownloadManager;
import at.apa.pdfwlclient.data.comparator.FloatComparator;
import at.apa.pdfwlclient.data.comparator.PageComparator;
import at.apa.pdfwlclient.data.datasources.JPGViewerDataSource;
import at.apa.pdfwlclient.util.BitmapHelper;
import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The download observer callbacks below have empty bodies here; a subclass overrides the ones it
 * needs.
 */
public abstract class BaseHorizontalScrollView extends HorizontalScrollView implements IDownloadManager.Observer {

	public enum ScrollDirection {
		NONE, NEXT_PAGE, PREVIOUS_PAGE
	}

	public enum PageSelected {
		LEFT_PAGE, RIGHT_PAGE, DOUBLE_PAGE, SINGLE_PAGE
	}

	private ScrollDirection scrollDirection;

	protected Activity mContext;
	/**
	 * clearImageZoomViews casts each entry to ImageZoomView, so only ImageZoomView instances may
	 * be stored. That method tolerates a null list, but addImageViewAtIndex needs it initialised.
	 */
	public LinkedList<ImageView> mPageImageViews;

	/**
	 * The view of the page currently on screen; getImageZoomeView and getSelectedImageZoomView
	 * both return it.
	 */
	protected ImageZoomView mVisibleImageZoomView;
	public ImageZoomView mNextImageZoomView;
	public ImageZoomView mPreviousImageZoomView;
	public ImageZoomView loadedImageView;

	private boolean mEnableScrolling = true;
	protected LinearLayout mLinearLayout;
	protected JPGViewerDataSource mData;

	public boolean mPinched;

	/**
	 * posX is the x target of the last mySmoothScrollTo; oldPosX copies it once the scroll has
	 * arrived there.
	 */
	protected int posX;
	protected int oldPosX;

	/** TAG used for Logcat */
	protected final static String TAG = "CustomHorizontalScrollView";

	/**
	 * index of the image which is shown initial on the scrollview, gets set by
	 * setInitalScrollIndex();
	 */
	private int initalScrollIndex = 0;

	/**
	 * bottomSpacing is subtracted from the usable height in getMaxHeight on some devices; at 0 it
	 * has no effect.
	 */
	public static final int topSpacing = 0;
	public static final int bottomSpacing = 0;

	/**
	 * static offset for the imageview
	 */
	public static final int offsetImageView = 0;

	/*
	 * horizontal spacing between pages
	 */
	public final static int pageSpacing = 20;

	/**
	 * Read once in init from a dimension resource and truncated to whole pixels.
	 */
	protected int progressBarDimension;

	protected Application application;

	protected Display display;

	/**
	 * Only stored by the setter in this class; subclasses decide how to use it.
	 */
	protected boolean focusToPageOnScrollFinished;

	protected abstract Float[] calculateInitialZoomLevel(float paramMin, float paramMax);

	protected abstract float getPageLenghtInPx();

	/**
	 * The display is captured before init so that getMaxWidth and getMaxHeight can read its size
	 * later.
	 */
	public BaseHorizontalScrollView(Activity pContext) {
		super(pContext);
		mContext = pContext;
		display = ( (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
		init();
	}

	public BaseHorizontalScrollView(Activity pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		mContext = pContext;
		display = ( (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
		init();
	}

	/**
	 * The cast needs the activity's application object to be this app's Application class.
	 */
	public void init() {
		application = (Application) mContext.getApplication();
		progressBarDimension = (int) getResources().getDimension(R.dimen.progressBar_dim);
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);
		// The cast requires the hosting activity to be a BaseJPGViewerActivity.
		Bundle b = ( (BaseJPGViewerActivity) mContext ).getActivityBundle();
		// The position is restored only when the layout really changed and a saved bundle with
		// content exists.
		if (pChanged && b != null && !b.isEmpty()) {
			// Posting with a zero delay queues the scroll on the message queue, so it runs after
			// the current layout pass instead of inside it.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					( (BaseJPGViewerActivity) mContext ).scrollToPageOnOriantationChange();
				}
			}, 0);
		}
	}

	/**
	 * helper method to see if the scrolling is allowed
	 * 
	 * @return true if scrolling is allowed, false otherwise
	 */
	public boolean isEnableScrolling() {
		return mEnableScrolling;
	}

	/**
	 * sets flag for enableing Scrolling
	 * 
	 * @param pEnableScrolling
	 *            true if Scrolling is enabled, false otherwise
	 */
	public void setEnableScrolling(boolean pEnableScrolling) {
		mEnableScrolling = pEnableScrolling;
	}

	public int incrementPageIndex() {
		// Increments only while the index is below the page count; with 10 pages an index of 10 is
		// returned unchanged.
		if (mData.getPageIndex() < mData.getNumberOfPages()) {
			return mData.incrementPageIndex();
		}
		return mData.getPageIndex();
	}

	public int decrementPageIndex() {
		// Stops at zero: an index of 0, or a negative one, is returned as it is.
		if (mData.getPageIndex() <= 0) {
			return mData.getPageIndex();
		}
		return mData.decrementPageIndex();
	}

	public void addImageViewAtIndex(ImageView pNewImageView, int pIndex) {
		// Inserts and shifts later views one place right; pIndex must be between 0 and the list
		// size.
		mPageImageViews.add(pIndex, pNewImageView);
	}

	public void updateScrollView(ArrayList<ImageView> pNewImageViews, int pIndex) {
	}

	/**
	 * remembers the targeted x position, so that onScrollChanged can detect
	 * when the smooth scroll has arrived there
	 * 
	 * @param pX
	 *            the targeted x position
	 */
	public void mySmoothScrollTo(int pX, int pY) {
		// Set before the scroll starts, so scroll callbacks during the animation already compare
		// against the new target; pY is not remembered.
		posX = pX;
		super.smoothScrollTo(pX, pY);
	}

	/**
	 * calls setFocus once the scroll position reaches the position targeted
	 * by mySmoothScrollTo
	 */
	@Override
	protected void onScrollChanged(int pL, int pT, int pOldl, int pOldt) {
		// Only x is compared, and super is not called. For a target of 800 with scroll events at
		// 200, 560 and 800, setFocus runs once, at 800. Any other scroll that lands exactly on
		// posX also triggers it.
		if (pL == posX) {
			oldPosX = posX;
			setFocus(pL, pT);
		}
	}

	protected abstract void setFocus(int pL, int pT);

	public LinearLayout getLinearLayout() {
		return mLinearLayout;
	}

	public void setLinearLayout(LinearLayout pLinearLayout) {
		mLinearLayout = pLinearLayout;
	}

	public ImageZoomView getImageZoomeView() {
		return mVisibleImageZoomView;
	}

	public void setData(JPGViewerDataSource pData) {
		mData = pData;
	}

	public JPGViewerDataSource getData() {
		return mData;
	}

	public int getPageIndex() {
		return mData.getPageIndex();
	}

	public void setPageIndex(int pPageIndex) {
		mData.setPageIndex(pPageIndex);
	}

	public int getNumberOfPages() {
		return mData.getNumberOfPages();
	}

	public void setImageZoomeView(ImageZoomView pImageZoomView) {
		mVisibleImageZoomView = pImageZoomView;
	}

	public ImageZoomView getSelectedImageZoomView() {
		return mVisibleImageZoomView;
	}

	public void setIssue(IIssue pIssue) {
		// Writes the issue straight into the data source; setMaxHeightPages reads its subissues
		// from there.
		mData.issue = pIssue;
	}

	public void setSelectedDoublePage(IPage pSelectedLeftPage, IPage pSelectedRightPage, int pPagePosition, boolean pJumpToRightPage) {
		mData.setSelectedDoublePage(pSelectedLeftPage, pSelectedRightPage, pPagePosition, pJumpToRightPage);
	}

	public void setSelectedDoublePage(IPage pSelectedLeftPage, IPage pSelectedRightPage, int pPagePosition) {
		mData.setSelectedDoublePage(pSelectedLeftPage, pSelectedRightPage, pPagePosition);
	}

	public void setSelectedPage(IPage pSelectedPage, int pPagePosition) {
		mData.setSelectedPage(pSelectedPage, pPagePosition);
	}

	public IPage getSelectedPage() {
		// With the right page selected, returns the right page. Otherwise it returns the selected
		// page, or the right page when no single page is set.
		return mData.getPageSelected() == PageSelected.RIGHT_PAGE ? mData.getSelectedRightPage() : mData.getSelectedPage() == null ? mData.getSelectedRightPage() : mData.getSelectedPage();
	}

	public void setSelectedRightPage(IPage pSelectedRightPage) {
		mData.setSelectedRightPage(pSelectedRightPage);
	}

	public IPage getSelectedRightPage() {
		return mData.getSelectedRightPage();
	}

	public IPage[] getPreviousPage() {
		return mData.getPreviousPage();
	}

	public IPage[] getNextPage() {
		return mData.getNextPage();
	}

	public boolean isPinched() {
		return mPinched;
	}

	public void setPinched(boolean pPinched) {
		mPinched = pPinched;
	}

	/**
	 * @param pInitalScrollIndex
	 *            the initialScrollIndex to set
	 */
	public void setInitalScrollIndex(int pInitalScrollIndex) {
		this.initalScrollIndex = pInitalScrollIndex;
	}

	public abstract void makeProgressBarVisible(int pVisibility);

	public abstract int getIndexForPageNumber(String pPageNumber);

	@Override
	public void priorityPageDownloaded(IPage page) {
	}

	@Override
	public void pageDownloaded(IPage page) {
	}

	@Override
	public void error(Object source, Throwable error) {
	}

	@Override
	public void bytesDownloaded(int bytes, IPage source) {
	}

	@Override
	public void issueDownloaded(IIssue issue) {
	}

	/**
	 * @param b
	 *            set true if view should focus on page when scrolling finished
	 */
	public void setFocusToPageOnScrollFinished(boolean b) {
		focusToPageOnScrollFinished = b;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		// If super throws, the exception is printed and the event still counts as handled, because
		// isHandled keeps its initial true.
		boolean isHandled = true;
		try {
			isHandled = super.onTouchEvent(pEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isHandled;
	}

	/**
	 * sets the static field Application.maxImageViewTop. calculates
	 * y-reposition of biggest page
	 */
	public void setMaxHeightPages() {

		// Pages from every subissue are merged into one list, so the offset is computed across the
		// whole issue.
		Vector<IPage> allPages = new Vector<IPage>();
		for (ISubIssue sub : mData.issue.getSubIssues()) {
			allPages.addAll(sub.getPages());
		}

		// The reference width is the first page after sorting, so which page sets it depends on
		// PageComparator's order. An issue without pages makes firstElement throw.
		Collections.sort(allPages, new PageComparator());

		float maxWidth = allPages.firstElement().getWidth();

		Vector<Float> allPagesHeights = new Vector<Float>();

		// Each height is scaled to the reference width. With maxWidth 1000, a page of 800 by 1200
		// gets a scale of 1.25 and a height of 1500.
		for (IPage p : allPages) {
			float currentWidth = p.getWidth();
			float scale = maxWidth / currentWidth;

			float currentHeight = p.getHeight();
			float scaledHeight = currentHeight * scale;

			allPagesHeights.add(scaledHeight);
		}

		// The height taken as biggest is whichever comes first under FloatComparator's order.
		Collections.sort(allPagesHeights, new FloatComparator());

		float screenWidth = getMaxWidth();

		float scale = screenWidth / maxWidth;

		float biggestHeight = allPagesHeights.firstElement();
		float screenHeight = getMaxHeight();

		// With a screen width of 800 and a reference width of 1000, the scale is 0.8, and a height
		// of 1500 becomes 1200.
		float scaledBiggestHeight = scale * biggestHeight;

		// The spare vertical space is split evenly above and below. A screen height of 1300 leaves
		// 100, so the top is 50. A height of 1100 gives -100, then -50, which is clamped to 0.
		int yReposition = (int) ( screenHeight - scaledBiggestHeight );

		Application.maxImageViewTop = yReposition / 2;

		if (Application.maxImageViewTop < 0) {
			Application.maxImageViewTop = 0;
		}

	}

	/**
	 * used in setMaxHeightPages() to determine max height for scaling
	 * 
	 * depends on statusbar and titlebar
	 * 
	 * @return maximum height to use for scaling
	 */
	protected float getMaxHeight() {
		float maxHeight;

		/**
		 * height of the statusbar depending on the screen density
		 * 
		 */
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int tmpHeight = 0;
		// Fixed pixel heights of the status bar for medium, high and extra-high density. Any other
		// density leaves 0, so nothing is subtracted for the status bar.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			tmpHeight = 25;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			tmpHeight = 38;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			tmpHeight = 50;
			break;
		default:
			Log.i(TAG, "Unknown density");
		}

		// On API 13 and later, non-smartphone devices subtract only the title bar height; the
		// status bar and bottom spacing are not subtracted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && !Application.isSmartPhone()) {
			Log.d("DISPLAY", "sdk>=13, display height: " + display.getHeight());
			maxHeight = display.getHeight() - BaseJPGViewerActivity.TITLEBAR_HEIGHT;
		} else {
			maxHeight = display.getHeight() - tmpHeight;
			Log.d("DISPLAY", "statusbar: " + tmpHeight);
			// The title bar is subtracted only when the viewer is configured to show it.
			if (Application.showTitleBarJpgViewer()) {
				Log.d("DISPLAY", "titlebar: " + BaseJPGViewerActivity.TITLEBAR_HEIGHT);
				maxHeight -= BaseJPGViewerActivity.TITLEBAR_HEIGHT;
			}
			if (!Application.isSmartPhone()) {
				int bottomSpacing = BaseHorizontalScrollView.bottomSpacing;
				Log.d("DISPLAY", "spacing: " + bottomSpacing);
				maxHeight -= bottomSpacing;
			}
		}
		return maxHeight;
	}

	/**
	 * used in setMaxHeightPages() to determine max width for scaling
	 * 
	 * @return maximum width to use for scaling, the display width
	 */
	protected float getMaxWidth() {
		float maxWidth = 0;
		// Every branch yields the display width, so neither device type nor orientation changes
		// the result.
		if (Application.isSmartPhone()) {
			if (Application.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				maxWidth = display.getWidth() + 0;
			} else {
				maxWidth = (float) ( display.getWidth() + 0 );
			}
		} else {
			if (Application.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				maxWidth = (float) ( display.getWidth() + 0 );
			} else {
				maxWidth = (float) ( display.getWidth() + 0 );
			}
		}
		return maxWidth;
	}

	/**
	 * Bitmaps are recycled for the three given views, every view in mPageImageViews, this view's
	 * tracked views and the activity's own zoom view; a view reachable by several of these routes
	 * is passed to the helper more than once.
	 */
	protected void clearImageZoomViews(ImageZoomView pPrevious, ImageZoomView pCurrent, ImageZoomView pNext) {
		// System.gc only requests a collection; the runtime may ignore it.
		System.gc();
		BitmapHelper.recycleImageZoomViewBitmap(pPrevious);
		BitmapHelper.recycleImageZoomViewBitmap(pNext);
		BitmapHelper.recycleImageZoomViewBitmap(pCurrent);
		if (mPageImageViews != null) {
			for (ImageView jpgView : mPageImageViews) {
				BitmapHelper.recycleImageZoomViewBitmap((ImageZoomView) jpgView);
			}
		}
		if (getImageZoomeView() != null) {
			BitmapHelper.recycleImageZoomViewBitmap(getImageZoomeView());
		}
		if (mNextImageZoomView != null) {
			BitmapHelper.recycleImageZoomViewBitmap(mNextImageZoomView);
		}
		if (mPreviousImageZoomView != null) {
			BitmapHelper.recycleImageZoomViewBitmap(mPreviousImageZoomView);
		}
		if ( ( (BaseJPGViewerActivity) mContext).getImageZoomView() != null) {
			BitmapHelper.recycleImageZoomViewBitmap( ((BaseJPGViewerActivity) mContext).getImageZoomView());
		}
		// Unlike the recycle calls above, this dereferences pCurrent directly, so pCurrent must
		// not be null.
		pCurrent.setSelected(false);
		System.gc();
	}
}
