/*
 * Shows an issue's pages as zoomable images side by side in a horizontal scroll view on a phone,
 * with a thumbnail gallery, page buttons, gesture handling and advertisement dialogs. onCreate
 * starts a background thread that builds the scroll view, posts its attachment to the UI thread,
 * and then posts initUIComponents, which wires the zoom controls, touch listener, buttons and
 * gallery. Gestures arrive through the GestureHandler callbacks: swipes and page buttons go
 * through scrollPreviousNext, while double taps and pinches change the zoom state and switch the
 * page layout between enlarged and shrunk. currentPageIndex, isEnlarged, imageZoomView and
 * mZoomControl are shared state from the base activity that all these paths read and update.
 * initCanceled, set in onDestroy, stops the scroll view from being registered with the download
 * manager after the activity is gone.
 */
package at.apa.pdfwlclient;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.apa.pdfwlclient.adapters.PageGalleryAdapter;
import at.apa.pdfwlclient.data.datasources.JPGViewerDataSource;
import at.apa.pdfwlclient.dialog.DialogPositionObject;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView.ScrollDirection;
import at.apa.pdfwlclient.views.SmartphoneHorizontalScrollView;
import at.apa.pdfwlclient.views.gesturefilter.GestureHandler;
import at.apa.pdfwlclient.views.image.zoom.BasicZoomControl;
import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;
import at.apa.pdfwlclient.views.image.zoom.NewMultiTouchListener;
import at.apa.pdfwlclient.views.image.zoom.SingleImageZoomView;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.Advertisement;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import java.io.File;
import java.io.FilenameFilter;

public class SmartphoneJPGViewerActivity extends BaseJPGViewerActivity implements GestureHandler
{

	private static final String TAG = "SmartphoneJPGViewer";
	private Application application;

	/**
	 * Default display, read in init and read again on every swipe; its width caps scroll positions
	 * and its height sizes the page buttons.
	 */
	Display display;

	/**
	 * ThumbnailImages for the PageGallery
	 */
	File[] thumbnailImages, highResImages;

	boolean fullSized;

	/**
	 * Keeps the state bundle for the base class and runs init off the UI thread. The progress
	 * dialog is dismissed when init returns, which is after the UI work has been posted, not
	 * necessarily after it has run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		application = (Application) getApplication();

		bundle = savedInstanceState;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				init();
				onCreateProgressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Runs on the background thread and posts initUIComponents only when initHorizontalScrollView
	 * succeeds, that is, when an issue is present. initHorizontalScrollView posts its own runnable
	 * first, and the UI thread runs posted runnables in order. So the scroll view is attached and
	 * stored in the field before initUIComponents reads it.
	 */
	private void init()
	{

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();

		if (initHorizontalScrollView())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					initUIComponents();

					synchronized (this)
					{
						// Registers the scroll view as a download observer only if onDestroy has
						// not yet run, so a destroyed activity is not left registered.
						if (!initCanceled)
						{
							Application.getDownloadManager().registerObserver(horizontalScrollView);
						}
					}
				}
			});
		}
	}

	@Override
	protected void initUIComponents()
	{
		super.initUIComponents();

		newMultiTouchListener = new NewMultiTouchListener(this, mZoomControl);

		// add a zoomcontrol / listener to the surrounding views
		for (int i = 1; i >= 0; i--)
		{
			// Walks the first two children of the page row, from index 1 down to 0. Each
			// FrameLayout that holds an ImageZoomView gets its own BasicZoomControl bound to its
			// zoom state. The control at index 0 is handed to the touch listener, so gestures act
			// on the first page.
			View childView = linearLayout.getChildAt(i);
			if (childView instanceof FrameLayout)
			{
				FrameLayout frameLayout = (FrameLayout) childView;
				if (frameLayout.getChildAt(0) instanceof ImageZoomView)
				{
					imageZoomView = ((ImageZoomView) frameLayout.getChildAt(0));
					mZoomControl = new BasicZoomControl();
					imageZoomView.setZoomState(mZoomControl.getZoomState());
					resetZoomState(mZoomControl, imageZoomView.initialZoomFactor, imageZoomView.initialPanX, imageZoomView.initialPanY);
					mZoomControl.setAspectQuotient(imageZoomView.getAspectQuotient());
					mZoomControl.setMaxZoomLevel(((SingleImageZoomView) this.imageZoomView).getPage().getOwner().getOwner().getMaximumZoomFactor());
					// Reset again now that the aspect quotient and maximum zoom are set, so the
					// initial zoom and pan are computed with those values in place.
					resetZoomState(mZoomControl, imageZoomView.initialZoomFactor, imageZoomView.initialPanX, imageZoomView.initialPanY);

					if (i == 0)
					{
						newMultiTouchListener.setmZoomControl(mZoomControl);
					}
				}
			}
		}

		// After the loop, imageZoomView points to the first page view held by the scroll view,
		// which is the view the gesture handlers below act on.
		imageZoomView = (ImageZoomView) horizontalScrollView.mPageImageViews.getFirst();
		int displayHeight = display.getHeight();

		// set the touch listener for all (!) imageViews
		horizontalScrollView.setOnTouchListener(newMultiTouchListener);

		previousTitlebarPageButton = (ImageView) findViewById(R.id.jpegviewer_navbar_prev);
		nextTitlebarPageButton = (ImageView) findViewById(R.id.jpegviewer_navbar_next);

		previousPageButton = (Button) findViewById(R.id.button_previous_page);
		nextPageButton = (Button) findViewById(R.id.button_next_page);

		// Both page buttons are made as tall as the display.
		previousPageButton.setHeight(displayHeight);
		nextPageButton.setHeight(displayHeight);

		// Null when there is no issue; in that case the gallery gets no adapter below.
		thumbnailImages = fetchThumbnailPageFiles(issue);

		if (issue != null)
		{
			PageGalleryAdapter adapter = new PageGalleryAdapter(getApplicationContext(), galleryStyle, thumbnailImages, issue);
			gallery.setAdapter(adapter);
			gallery.setOnItemClickListener(this);
		}

		horizontalScrollView.setSmoothScrollingEnabled(true);

		// Button visibility follows the current enlarged state, and the ad check shows the
		// advertisement dialog for the starting page if it has one.
		updateButtonVisibilty(isEnlarged);

		// Init dialog
		checkAd();
	}



	/**
	 * Builds the scroll view through the epaper handler on the calling background thread and fills
	 * it with a data source and image views for the issue. Only the steps that touch the window
	 * are posted to the UI thread: adding the page row, inflating the base layout, and inserting
	 * the scroll view at index 0 of the page viewer frame, so it is drawn beneath that frame's
	 * other children. Returns false, posting nothing, when there is no issue.
	 */
	@Override
	protected boolean initHorizontalScrollView()
	{
		boolean returnValue = true;

		IEpaperHandler epaperHandler = Application.getEpaperHandler();

		final SmartphoneHorizontalScrollView horizontalScrollView = epaperHandler.newSmartphoneHorizontalScrollView(this);

		Log.d("diePresse", "scroll pos after init:" + horizontalScrollView.getScrollX());

		horizontalScrollView.setVerticalScrollBarEnabled(false);
		horizontalScrollView.setHorizontalScrollBarEnabled(true);

		if (issue != null)
		{
			JPGViewerDataSource ds = new JPGViewerDataSource();
			ds.issue = issue;

			horizontalScrollView.setData(ds);
			horizontalScrollView.setIssue(issue);

			horizontalScrollView.setMaxHeightPages();

			linearLayout = horizontalScrollView.addImageViews();

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					horizontalScrollView.addView(linearLayout);
					setContentView(R.layout.jpg_viewer_base_layout);
					FrameLayout frameLayout = (FrameLayout) findViewById(R.id.page_viewer);
					frameLayout.addView(horizontalScrollView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					// The field is assigned only here on the UI thread, after the view is
					// attached; initUIComponents relies on this having run first.
					SmartphoneJPGViewerActivity.this.horizontalScrollView = horizontalScrollView;
					Log.d("diePresse", "scroll pos after run:" + horizontalScrollView.getScrollX());
				}
			});

		}
		else
		{
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Builds a plain scroll view for this activity; initHorizontalScrollView gets its view from
	 * the epaper handler instead.
	 */
	public SmartphoneHorizontalScrollView newSmartphoneHorizontalScrollView()
	{
		return new SmartphoneHorizontalScrollView(this);
	}

	/**
	 * Launches the viewer with the issue id as the ISSUE_ID extra. NEW_TASK lets a non-activity
	 * context start it. CLEAR_TOP together with SINGLE_TOP reuses an existing viewer instead of
	 * stacking a second one.
	 */
	public static void start(Context ctx, String issueId)
	{
		Intent i = new Intent(ctx, SmartphoneJPGViewerActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("ISSUE_ID", issueId);
		ctx.startActivity(i);
	}

	/**
	 * Sets initCanceled before teardown so that a UI runnable still pending skips observer
	 * registration. Then it clears the images of the neighbouring zoom views and drops the scroll
	 * view's references to them.
	 */
	@Override
	protected void onDestroy()
	{
		synchronized (SmartphoneJPGViewerActivity.this)
		{
			initCanceled = true;
		}

		if (horizontalScrollView != null && horizontalScrollView.mNextImageZoomView != null)
		{
			horizontalScrollView.mNextImageZoomView.setImage(null);
			horizontalScrollView.mNextImageZoomView = null;
		}

		if (horizontalScrollView != null && horizontalScrollView.mPreviousImageZoomView != null)
		{
			horizontalScrollView.mPreviousImageZoomView.setImage(null);
			horizontalScrollView.mPreviousImageZoomView = null;
		}

		super.onDestroy();
	}

	/**
	 * Swipes are accepted in every state; onSwipe decides what they do.
	 */
	@Override
	public boolean isSwipeEnabled()
	{
		return true;
	}

	/**
	 * TAP LEFT/RIGHT
	 */
	@Override
	public void onSwipe(int direction)
	{
		// reset the display every time
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
		// SWIPE_LEFT pages forward and SWIPE_RIGHT pages back; other directions are ignored. Near a bitmap edge,
		// scrolling is switched back on.
		switch (direction)
		{
			case NewMultiTouchListener.SWIPE_LEFT:
				// nextPage;
				ScrollDirection scrollingDirection = ScrollDirection.NEXT_PAGE;
				scrollPreviousNext(currentPageIndex, scrollingDirection);
				Log.d("TAG", "Swipe left");
				if (reachedTheEdge())
				{
					activateScrolling();
				}
				break;
			case NewMultiTouchListener.SWIPE_RIGHT:
				scrollingDirection = ScrollDirection.PREVIOUS_PAGE;
				// previousPage
				scrollPreviousNext(currentPageIndex, scrollingDirection);
				Log.d("TAG", "Swipe right");
				if (reachedTheEdge())
				{
					activateScrolling();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * DOUBLE TAP
	 */
	@Override
	public void onDoubleTap(float dX, float dY)
	{
		// Toggles the zoom. At or above twice the initial zoom, it resets to the initial zoom and
		// pan and shrinks the enlarged layout. Otherwise it zooms by the configured double-tap
		// factor around the tap point and enlarges. The tap reaches the zoom control as a fraction
		// of the scroll view size: x=540 in a 1080-wide view becomes 0.5. In landscape, zoom2b
		// also receives the selected page from the data source.
		if (mZoomControl.getZoomState().getZoom() >= imageZoomView.initialZoomFactor * 2)
		{
			resetZoomState(mZoomControl, imageZoomView.initialZoomFactor, imageZoomView.initialPanX, imageZoomView.initialPanY);
			if (isEnlarged)
			{
				shrinkImageZoomView();
			}
		}
		else
		{
			if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			{
				mZoomControl.zoom2b(Application.getDoubleTapZoom(), dX / horizontalScrollView.getWidth(), dY / horizontalScrollView.getHeight(), horizontalScrollView.getData().getPageSelected());
			}
			else
			{
				mZoomControl.zoom2(Application.getDoubleTapZoom(), dX / horizontalScrollView.getWidth(), dY / horizontalScrollView.getHeight());
			}

			if (!isEnlarged)
			{
				enlargeImageZoomView();
			}
			// Observers are notified explicitly after the zoom change so that watchers of the zoom
			// state pick up the new values.
			mZoomControl.getZoomState().notifyObservers();
		}

		updateButtonVisibilty(isEnlarged);
	}

	/**
	 * Maps a tap in view coordinates to a pixel in the full page bitmap. The offset from the drawn
	 * page's left edge is scaled by bitmap width over (drawn width times zoom), then the visible
	 * source rect's left is added. Example: fullWidth 2000, realWidth 500, zoomX 2, leftOff 20, dX
	 * 270, zoomedLeft 300 gives 250 * 2000 / 1000 + 300 = 800. Y is mapped the same way using the
	 * drawn top plus padding.
	 */
	@Override
	protected DialogPositionObject calculateDialogPosition(int dX, int dY)
	{
		double zoomX = getZoomX();
		double fullWidth = imageZoomView.getBitmap().getWidth();
		double realWidth = imageZoomView.getWidth();
		int zoomedLeft = imageZoomView.getmRectSrc().left;
		int zoomedTop = imageZoomView.getmRectSrc().top;
		double zoomY = getZoomY();
		double fullHeight = imageZoomView.getBitmap().getHeight();
		double realHeight = imageZoomView.getHeight();
		IPage currentPage = imageZoomView.getSelectedPage();

		int diffCenter = 0;
		if (!isEnlarged)
		{
		}

		// Left edge of the rectangle the page is drawn into; taps are measured from here.
		double leftOff = imageZoomView.getmRectDst().left + diffCenter;

		// on the first or the last page only the drawn width of the page counts
		if (imageZoomView.isFirstPage)
		{
			realWidth = imageZoomView.getmRectDst().right - imageZoomView.getmRectDst().left;
		}
		else if (imageZoomView.isLastPage)
		{
			realWidth = (imageZoomView.getmRectDst().right - imageZoomView.getmRectDst().left);
			leftOff = imageZoomView.getmRectDst().left + diffCenter;
		}

		// calculate offsetY
		int titlebarCover = ((View) imageZoomView.getParent().getParent().getParent().getParent().getParent()).getTop();

		// offsetY adds the top of the view five parent levels above the zoom view, the drawn page
		// top and the frame's top padding. It is only passed along in the result; the tap's Y
		// below is measured without that ancestor offset.
		int topOffsetY = titlebarCover + imageZoomView.getmRectDst().top;
		double offsetY = topOffsetY + ((View) imageZoomView.getParent()).getPaddingTop();

		double tapInAreaX = dX - leftOff;
		double absolutePosX = Math.ceil(tapInAreaX * (fullWidth / (realWidth * zoomX)) + zoomedLeft);
		double tapInAreaY = dY - (imageZoomView.getmRectDst().top + ((View) imageZoomView.getParent()).getPaddingTop());
		double absolutePosY = Math.ceil((tapInAreaY) * (fullHeight / (realHeight * zoomY)) + zoomedTop);

		return new DialogPositionObject(currentPage, absolutePosX, absolutePosY, fullWidth, realWidth, fullHeight, realHeight, zoomY, zoomX, leftOff, offsetY, zoomedLeft, zoomedTop);

	}

	/**
	 * PINCH
	 */

	@Override
	public void onPinch()
	{
		// Keeps the layout in step with the pinch. It enlarges once the zoom is above the initial
		// factor and shrinks only when the zoom is exactly equal to it again.
		if (!isEnlarged && imageZoomView.getZoomState().getZoom() > imageZoomView.initialZoomFactor)
		{
			enlargeImageZoomView();
		}
		else if (isEnlarged && imageZoomView.getZoomState().getZoom() == imageZoomView.initialZoomFactor)
		{
			shrinkImageZoomView();
		}

		updateButtonVisibilty(isEnlarged);
	}

	/**
	 * SCROLLING
	 */

	@Override
	public void onScrollVertically()
	{
	}

	/**
	 * True when the visible source rectangle lies within 10 bitmap pixels of either horizontal
	 * edge. Example: with a 1000-px-wide bitmap, a source rect ending at 995 qualifies because
	 * 1005 > 1000. Returns false when no bitmap is loaded.
	 */
	private boolean reachedTheEdge()
	{
		boolean returnValue = false;
		Bitmap bitmap = imageZoomView.getBitmap();
		if (bitmap != null)
		{
			int fullSizeWidth = bitmap.getWidth();
			Rect rectSrc = imageZoomView.getmRectSrc();
			if (((rectSrc.right + 10) > fullSizeWidth) || ((rectSrc.left - 10) < 0))
			{
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * This method is fired when the user clicks on the next page button.
	 * 
	 * @param view
	 */
	public void nextPageButtonPressed(View view)
	{
		// Page buttons turn scrolling back on, since zoom buttons turn it off. They page from the
		// scroll view's own page index rather than currentPageIndex.
		activateScrolling();

		int currentSmartphoneIndex = horizontalScrollView.getPageIndex();
		scrollPreviousNext(currentSmartphoneIndex, ScrollDirection.NEXT_PAGE);
	}

	/**
	 * This method is fired when the user clicks on the previous page button.
	 * 
	 * @param view
	 */
	public void previousPageButtonPressed(View view)
	{
		activateScrolling();

		int currentSmartphoneIndex = horizontalScrollView.getPageIndex();
		scrollPreviousNext(currentSmartphoneIndex, ScrollDirection.PREVIOUS_PAGE);
	}

	/**
	 * This method is fired when the user taps on one of the zoomButtons
	 * 
	 * @param view
	 */
	public void activateZooming(View view)
	{
		deactivateScolling();
	}

	/**
	 * Pages one step and scrolls there. Pages are treated as equally wide, so the target x is the
	 * index times the row width divided by the child count. It is then clamped so the display's
	 * right edge does not pass the row's end. Example: a 3240-px row of 3 children on a 1080-px
	 * display gives 1080 px per page; index 2 gives 2160, which equals the maximum 3240 - 1080.
	 * When enlarged, NONE keeps lastPosX.
	 */
	@Override
	protected void scrollPreviousNext(int currentIndex, ScrollDirection scrollDirection)
	{
		int offset = 0;
		int scrollViewWidth = horizontalScrollView.getLinearLayout().getMeasuredWidth() + offset;
		if (isEnlarged)
		{
		}
		scrollViewWidth += offset;

		super.scrollPreviousNext(currentIndex, scrollDirection);
		float childCount = horizontalScrollView.getLinearLayout().getChildCount();

		// calculate Pagelength in Pxl
		float pageLengthInPx = scrollViewWidth / childCount;

		// Captured before any change so that setZoomControls can tell whether the page actually
		// changed.
		int oldPageIndex = currentPageIndex;

		switch (scrollDirection)
		{
			case NEXT_PAGE:
				// The bound is checked on the passed index, but the scroll view's index and
				// currentPageIndex are both advanced.
				if (currentIndex + 1 < getNumberOfPages())
				{

					currentIndex = horizontalScrollView.incrementPageIndex();
					currentPageIndex++;
					IPage[] nextPage = horizontalScrollView.getNextPage();
					horizontalScrollView.setSelectedPage(nextPage[0], currentIndex);
					horizontalScrollView.setFocusToPageOnScrollFinished(true);
				}

				break;
			case PREVIOUS_PAGE:
				// Moving back needs both a previous page in the scroll view and currentPageIndex
				// above 0.
				if (horizontalScrollView.getPreviousPage() != null)
				{
					if (currentPageIndex > 0)
					{
						currentIndex = horizontalScrollView.decrementPageIndex();
						currentPageIndex--;
						IPage[] previousPage = horizontalScrollView.getPreviousPage();
						horizontalScrollView.setSelectedPage(previousPage[0], currentIndex);
						horizontalScrollView.setFocusToPageOnScrollFinished(true);
					}
				}

				break;
			default:
				break;
		}

		// calculate the x-position where we want to scroll to
		int posX = (int) (currentIndex * pageLengthInPx);

		int threshold = display.getWidth();

		Log.d("TailoredEpaper", "scrollPreviousNext smoothScrollTo " + (pageLengthInPx * currentIndex));
		int maxScrollPosition = horizontalScrollView.getLinearLayout().getMeasuredWidth() - threshold;
		if (posX > maxScrollPosition)
		{
			posX = maxScrollPosition;
		}

		// if we are enlarged and not paging, keep the scroll position
		if (isEnlarged && scrollDirection == ScrollDirection.NONE)
		{
			posX = lastPosX;
		}

		horizontalScrollView.mySmoothScrollTo(posX, 0);

		// Rebinds the zoom controls around the new index before the buttons are updated.
		setZoomControls(oldPageIndex, currentIndex);
		
		updateButtonVisibilty(isEnlarged);

		// Ads are checked only when paging was requested, so a NONE call never opens the dialog.
		if (scrollDirection != ScrollDirection.NONE)
		{
			checkAd();
		}
	}

	/**
	 * Looks up the page by its 1-based number as a string; currentPageIndex 0 asks for "1". When
	 * that page has an ad, the ad is stored in restoreDialogBundle before showDialog runs, so the
	 * dialog can read it from there.
	 */
	private void checkAd()
	{
		// Update the dialog for ads
		Advertisement ad = issue.getPageForPageNumber("" + (currentPageIndex + 1)).getAd();
		if (ad != null)
		{
			Bundle args = new Bundle();
			args.putSerializable("ad", ad);
			restoreDialogBundle = args;
			showDialog(AbstractEpaperHandler.DIALOG_JPG_VIEWER_ADVERTISEMENT);
		}
	}

	/**
	 * Rebinds the zoom controls for the page at newIndex and its direct neighbours in the
	 * scroll_view row. Indices outside the row and children that are not FrameLayouts are skipped.
	 * Only the middle page is marked pivotal. Nothing is rebound when the index did not change.
	 */
	public void setZoomControls(int oldPageIndex, int newIndex)
	{
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.scroll_view);

		for (int i = -1; i < 2; i++)
		{
			if (newIndex + i >= 0 && newIndex + i <= linearLayout.getChildCount() - 1)
			{
				View child = linearLayout.getChildAt(newIndex + i);

				if (child != null && child instanceof FrameLayout)
				{
					// get right imageZoomView
					FrameLayout frameLayout = (FrameLayout) child;
					ImageZoomView imgView = ((ImageZoomView) frameLayout.getChildAt(0));
					if (imgView != null && oldPageIndex != newIndex)
					{
						boolean isPivotal = i == 0;
						setZoomControl(imgView, isPivotal);
					}
				}
			}
		}

	}

	/**
	 * Scrolls to the given page if it is not the current one.
	 * 
	 * @param currentIndex
	 *            currentIndex
	 * @param currentPage
	 *            currentPage
	 */

	@Override
	public void scrollToPage(int currentIndex, IPage currentPage)
	{
		// Same equal-width scroll computation and clamp as scrollPreviousNext, but it jumps
		// straight to the given index. The base class runs first.
		super.scrollToPage(currentIndex, currentPage);

		// only perform action, if we did make a new selection
		if (currentPageIndex != currentIndex)
		{
			horizontalScrollView.setFocusToPageOnScrollFinished(true);

			horizontalScrollView.setSelectedPage(currentPage, currentIndex);

			// calculate childCount
			float childCount = horizontalScrollView.getLinearLayout().getChildCount();

			// calculate scrollViewWidth
			int maxWidth = horizontalScrollView.getLinearLayout().getMeasuredWidth();

			// calculate Pagelength in Pxl
			float pageLengthInPx = (maxWidth) / childCount;

			// calculate the x-position where we want to scroll to
			int posX = (int) (currentIndex * pageLengthInPx);

			int threshold = display.getWidth();
			int maxScrollPosition = horizontalScrollView.getLinearLayout().getMeasuredWidth() - threshold;
			if (posX > maxScrollPosition)
			{
				posX = maxScrollPosition;
			}

			// Captured before currentPageIndex is overwritten, so setZoomControls sees the change.
			// The scroll view's own index is then synced to the new page.
			int oldPageIndex = currentPageIndex;
			horizontalScrollView.mySmoothScrollTo(posX, 0);
			currentPageIndex = currentIndex;
			this.horizontalScrollView.setPageIndex(currentIndex);

			setZoomControls(oldPageIndex, currentIndex);
		}
		updateButtonVisibilty(isEnlarged);
	}
	
	/**
	 * Gallery taps are handled entirely by the base class.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		super.onItemClick(adapterView, view, position, id);
	}


	/*
	 * Die Thumbnail Bilder werden aus dem Verzeichnis der Ausgabe abgerufen
	 */
	private File[] fetchThumbnailPageFiles(IIssue issue)
	{
		// Returns the files in the issue directory whose names contain THUMBNAIL, in whatever
		// order listFiles yields them, which File does not guarantee. Returns null when there is
		// no issue; listFiles also returns null if the path is not a readable directory.
		File[] thumbnailFiles = null;

		if (issue != null)
		{
			String path = Application.getIssueDirectory(issue).getAbsolutePath();

			File file = new File(path);

			thumbnailFiles = file.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					if (filename.contains("THUMBNAIL"))
					{
						return true;
					}
					return false;
				}
			});
		}

		return thumbnailFiles;
	}

	@Override
	public void issueDownloaded(IIssue issue)
	{
	}

    /**
     * After the base class enlarges, the page frame is fixed to the zoom view's current size and
     * the zoom view is set to fill it. For the last page, the shift runs only after a 100 ms
     * background sleep, in onPostExecute on the UI thread, so it comes after the layout change is
     * posted; other pages shift at once.
     */
    @Override
    protected void enlargeImageZoomView()
    {
        super.enlargeImageZoomView();

        if (!imageZoomView.isLastPage)
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageZoomView.getWidth() + 0, imageZoomView.getHeight());
            ((View)imageZoomView.getParent()).setLayoutParams(layoutParams);

            FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(fLayoutParams);
            imageZoomView.invalidate();
            shiftImageViewInScrollViewBy(0);
        }
        else
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageZoomView.getWidth() + 0, imageZoomView.getHeight());
            ((View)imageZoomView.getParent()).setLayoutParams(layoutParams);

            FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(fLayoutParams);

            AsyncTask<Void, Void, Void> startScrollTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                public Void doInBackground(Void[] params)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    return null;
                }

                @Override
                public void onPostExecute(Void result)
                {
                    shiftImageViewInScrollViewBy(0);
                }
            };

            startScrollTask.execute((Void[])null);
        }
    }

    /**
     * Same resizing as enlarging, invalidating both the zoom view and the scroll view. Only pages
     * other than the last are shifted afterwards.
     */
    @Override
    protected void shrinkImageZoomView()
    {
        super.shrinkImageZoomView();

        if (!imageZoomView.isLastPage)
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageZoomView.getWidth() + 0, imageZoomView.getHeight());
            ((View)imageZoomView.getParent()).setLayoutParams(layoutParams);

            FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(fLayoutParams);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();

            shiftImageViewInScrollViewBy(0);
        }
        else
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageZoomView.getWidth() + 0, imageZoomView.getHeight());
            ((View)imageZoomView.getParent()).setLayoutParams(layoutParams);

            FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(fLayoutParams);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();
        }
    }


}
