/*
 * Shared base for the page image viewers. It resolves the current issue, queues downloads of its
 * pages on a background thread, and updates a progress bar as download callbacks arrive.
 * Subclasses supply the horizontal scroll view, the page scrolling and the dialog position maths.
 * This class routes single taps through doZooming and calculateDialogPosition to open an article
 * dialog for the block under the tap, and snaps scrolling to a page boundary. Page number, index,
 * zoom level and the download flag are saved in onSaveInstanceState and read back once through the
 * bundle field; onCreate has to run before initUIComponents, which reads the issue that onCreate
 * loads.
 */
package at.apa.pdfwlclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.apa.pdfwlclient.adapters.PageGalleryAdapter;
import at.apa.pdfwlclient.anim.MenuAnimation;
import at.apa.pdfwlclient.dialog.DialogPositionObject;
import at.apa.pdfwlclient.dialog.RestoreDialogInterface;
import at.apa.pdfwlclient.util.BitmapHelper;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView.ScrollDirection;
import at.apa.pdfwlclient.views.gesturefilter.GestureHandler;
import at.apa.pdfwlclient.views.image.zoom.BasicZoomControl;
import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;
import at.apa.pdfwlclient.views.image.zoom.NewMultiTouchListener;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.util.Vector;

/**
 * Abstract viewer activity that receives gallery clicks, download manager callbacks and gestures,
 * and hands page layout and scrolling to its smartphone and tablet subclasses.
 */
public abstract class BaseJPGViewerActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		IDownloadManager.Observer, RestoreDialogInterface, GestureHandler {

	/**
	 * Chosen by Application.getViewerType in startViewer to decide which subclass is started.
	 */
	public enum ViewerType {
		SMARTPHONE_VIEWER, TABLET_VIEWER
	}

	/**
	 * Status bar heights in pixels per screen density; onCreate copies the medium or high value
	 * into STATUSBAR_HEIGHT.
	 */
	public static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 50;
	public static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	public static final int MED_DPI_STATUS_BAR_HEIGHT = 25;

	/**
	 * Static, so shared by every viewer instance; a low density screen leaves whatever value it
	 * already had, which is zero on first load.
	 */
	public static int STATUSBAR_HEIGHT;
	public static int TITLEBAR_HEIGHT;

	private static final String TAG = "BaseJPGViewer";
	public static final String selectedPageNumber = "SelectedPageNumber";
	/**
	 * Instance field holding the bundle key for the page index, used by onSaveInstanceState and
	 * scrollToPageOnOriantationChange.
	 */
	private String selectedPageIndex = "selectedPageIndex";
	protected static final String ISSUE_ID = "ISSUE_ID";
	protected static final String SUBISSUE_ID = "SUBISSUE_ID";

	protected static final String zoomLevelKey = "ZoomLevel";
	private static final String downloadStartedKey = "DownloadStarted";

	public static final float MAX_ZOOM = 16.0f; // Max zoom level
	public static final float MIN_ZOOM = 1.0f; // min zoom level
	protected float initial_zoom_factor = 1.0f; // zoomFactor, after init 1.0 = matching the screen size, 0.5 = fit 2
												// pages in one screen
	private Application application;
	/**
	 * Set when the class loads and afterwards only through setLastMoveEvent; static, so all
	 * viewers share it.
	 */
	protected static long last_move_event = System.currentTimeMillis();

	public float getInitial_zoom_factor() {
		return initial_zoom_factor;
	}

	private ViewGroup m_contentView = null;

	private int mProgressStatus = 0;

	/**
	 * Static defaults, so a change made by one viewer is seen by the next.
	 */
	public static float initial_pan_y = 0.5f; // pan, after init; 0.5 = centered
	public static float initial_pan_x = 0.5f; // pan, after init; 0.5 = centered

	/**
	 * Saved state on restore, an empty Bundle on a fresh start; scrollToPageOnOriantationChange
	 * swaps it for an empty one after reading it.
	 */
	protected Bundle bundle = null;

	protected int galleryStyle = 0;

	/**
	 * Set once page queuing begins and saved across recreation, so a restored viewer does not
	 * queue the same pages again.
	 */
	private boolean downloadStarted = false;

	/**
	 * Most recently created viewer; onDestroy clears it only if it still points to the instance
	 * being destroyed.
	 */
	private static BaseJPGViewerActivity thisActivity;

	/**
	 * While true, snapToNearestPage does nothing; activateScrolling clears it outside landscape.
	 */
	protected boolean pinched = false;
	protected int currentPageIndex = 0;

	protected ImageZoomView imageZoomView;

	protected Handler galleryHandler = new Handler();
	protected Gallery gallery = null;
	protected View galleryContainer = null;
	protected Button galleryButton = null;
	private View navBar;

	protected int lastPosX = 0;
	public boolean isEnlarged = false;
	protected boolean initCanceled = false;
	protected Button previousPageButton;
	protected Button nextPageButton;
	protected ImageView previousTitlebarPageButton;
	protected ImageView nextTitlebarPageButton;
	private Button mHelpButton;
	protected LinearLayout linearLayout;

	protected BaseHorizontalScrollView horizontalScrollView;
	protected int lastShiftOffset;

	protected IIssue issue;

	protected ProgressDialog onCreateProgressDialog;
	protected MenuAnimation galleryAnimation;
	private ProgressBar mProgress;

	protected NewMultiTouchListener newMultiTouchListener;
	protected SQLiteDatabase db;
	protected BasicZoomControl mZoomControl;

	public ImageZoomView getImageZoomView() {
		return this.imageZoomView;
	}

	/**
	 * Returns null before any viewer has finished onCreate and after the latest one is destroyed.
	 */
	public static BaseJPGViewerActivity getActivity() {		
		return thisActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (Application) getApplication();

		// Filled only to read the screen density for the status bar height below.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		galleryStyle = Application.getNavigationStyle();

		bundle = savedInstanceState;

		// getDimension returns pixels for the current density; the cast drops the fraction.
		TITLEBAR_HEIGHT = (int) getResources().getDimension(R.dimen.title_bar_height);
		
		// Example: densityDpi 160 gives 25, 240 or any other non-low value gives 38, and 120
		// leaves STATUSBAR_HEIGHT unchanged.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			STATUSBAR_HEIGHT = MED_DPI_STATUS_BAR_HEIGHT;
			break;
		default:
			STATUSBAR_HEIGHT = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		}

		// init
		if (savedInstanceState != null) {
			// init the state to the previous one.
			downloadStarted = savedInstanceState.getBoolean(downloadStartedKey);

			Log.v(TAG, "####onCreate restored####");

		} else {
			// fresh start: empty state bundle
			bundle = new Bundle();
		}

		// The waiting dialog is built here; onDestroy dismisses it if it still exists.
		onCreateProgressDialog = new ProgressDialog(this);
		onCreateProgressDialog.setIcon(R.drawable.icon);
		onCreateProgressDialog.setTitle(R.string.jpg_viewer_waiting_title);
		onCreateProgressDialog.setMessage(this.getResources().getString(R.string.jpg_viewer_waiting_text));

		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!onCreateProgressDialog.isShowing()) {
				}
			}
		}, 0);
		// onCreate runs on the UI thread, so runOnUiThread shows the dialog at once rather than
		// queuing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCreateProgressDialog.show();
			}
		});

		// The key is passed on, but startPageDownload takes the issue from epaperHandler's current
		// issue.
		String issueKey = getIntent().getStringExtra(ISSUE_ID);
		startPageDownload(issueKey);

		// Resets the application-wide image bounds so values left by an earlier viewer are not
		// reused.
		Application.maxImageViewBottom = 0;
		Application.maxImageViewTop = 0;

		// Set last, so a call to getActivity made during the steps above still returns the
		// previous viewer.
		thisActivity = this;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Registers this activity with the download manager before anything is queued, so progress
	 * callbacks are not missed. Without a current issue the activity finishes; otherwise pages are
	 * queued only when no download was started before and the issue is not fully downloaded.
	 */
	private void startPageDownload(String key) {
		IDownloadManager dm = application.getDownloadManager();
		dm.registerObserver(this);

		issue = epaperHandler.getCurrentIssue();

		if (issue == null) {
			Log.i(TAG, "JPEG Viewer called for an issue that wasn't downloaded.");
			finish();
		} else {
			Vector<ISubIssue> tempSubIssues = null;
			// Example: a viewer restored with downloadStarted true, or an issue already complete,
			// leaves subIssues null, and the thread below only logs.
			if (!downloadStarted && !issue.fullyDownloaded()) {
				downloadStarted = true;
				tempSubIssues = issue.getSubIssues();
			}

			// Final copy so the anonymous Runnable can capture it.
			final Vector<ISubIssue> subIssues = tempSubIssues;

			// Creates directories and queues pages off the UI thread. Any exception ends the loop,
			// so the remaining pages are not queued by this call; downloadStarted is cleared, so a
			// recreated viewer queues them again.
			new Thread(new Runnable() {
				public void run() {
					try {
						if (subIssues != null) {
							for (ISubIssue si : subIssues) {
								si.createDirectory();
								Vector<IPage> pages = si.getPages();
								for (IPage page : pages) {
									Application.getDownloadManager().downloadPage(page, false);
									Log.v(TAG, "Page: " + page.getNumber());
								}
							}
						} else {
							Log.e(TAG, "No SubIssues found");
						}

					} catch (Exception e) {
						downloadStarted = false;
						Log.v("TailoredEpaper", "Starting viewer", e);
					}
				}
			}).start();
		}
	}


	/**
	 * Looks up the gallery views, hides the gallery on small screens, sets up the navigation bar
	 * and progress bar, then polls every 100 ms until the gallery container has a height and can
	 * be given its slide animation.
	 */
	protected void initUIComponents() {
		galleryContainer = findViewById(R.id.page_navigation_gallery_container);
		galleryButton = (Button) findViewById(R.id.show_navigationbar);
		gallery = (Gallery) findViewById(R.id.page_navigation_gallery);
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
			galleryContainer.setVisibility(View.GONE);

		initNavbar();

		// Shows the bar only while pages are still missing and the application setting allows it;
		// both checks are skipped when no progress bar was found.
		if (issue != null && mProgress != null) {
			if (!issue.fullyDownloaded() && Application.showProgressBar()) {
				mProgress.setVisibility(View.VISIBLE);
			} else {
				mProgress.setVisibility(View.INVISIBLE);
			}
		}

		// Percentage of loaded pages: 12 of 40 gives 0.3 and then 30; the int cast truncates, so
		// 39 of 40 gives 97, not 98.
		double temp = ((double) issue.getCountLoadedPages() / issue.getNumberOfPages());
		mProgressStatus = (int) ((100) * temp);
		if (mProgress != null) {
			mProgress.setProgress(mProgressStatus);
			if (mProgress.getProgress() >= 100) {
				mProgress.setVisibility(View.INVISIBLE);
			}
		}

		// retry until the gallery container has been laid out
		Runnable r = new Runnable() {
			@Override
			public void run() {
				int menuHeight = galleryContainer.getHeight();
				int menuBarHeight = galleryButton.getHeight();

				// A container with zero height has not been laid out yet, so the check is repeated
				// after 100 ms; onDestroy removes pending retries.
				if (menuHeight > 0 && galleryAnimation == null) {
					galleryAnimation = new MenuAnimation(galleryContainer, menuHeight, menuBarHeight, getResources()
							.getInteger(R.integer.gallery_animation_duration));
				} else {
					galleryHandler.postDelayed(this, 100);
				}
			}
		};
		galleryHandler.postDelayed(r, 100);
	}

	protected abstract boolean initHorizontalScrollView();

	/**
	 * With the title bar enabled the progress bar inside the navigation bar is used; otherwise a
	 * standalone progress bar is looked up unless one is already set, and the navigation bar is
	 * removed from layout.
	 */
	protected void initNavbar() {
		navBar = findViewById(R.id.jpgviewer_navigation_bar);

		if (Application.showTitleBarJpgViewer()) {
			mProgress = (ProgressBar) findViewById(R.id.navbar_progress_bar);
			navBar.setVisibility(View.VISIBLE);

		} else {

			if (mProgress == null) {
				mProgress = (ProgressBar) findViewById(R.id.progress_bar);
			}
			navBar.setVisibility(View.GONE);
		}

		if (mProgress != null) {
			if (Application.showProgressBar()) {
				mProgress.setVisibility(View.VISIBLE);
			} else {
				mProgress.setVisibility(View.INVISIBLE);
			}
		}

	}
	
	protected void enlargeImageZoomView() {
		this.isEnlarged = true;
	}

	protected void shrinkImageZoomView() {
		this.isEnlarged = false;
	}

	/**
	 * Records the scroll position after the shift, which can differ from old position plus shiftBy
	 * when the scroll view clamps at its edges.
	 */
	protected void shiftImageViewInScrollViewBy(int shiftBy) {
		horizontalScrollView.scrollBy(shiftBy, 0);
		lastPosX = horizontalScrollView.getScrollX();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_only_options_menu, menu);
		return true;
	}

	/**
	 * Sets pan and zoom and then notifies observers once, so views redraw with all three values
	 * applied; a null control is ignored.
	 */
	protected void resetZoomState(BasicZoomControl zoomControl, float zf, float px, float py) {
		if (zoomControl != null) {
			zoomControl.getZoomState().setPanX(px);
			zoomControl.getZoomState().setPanY(py);
			zoomControl.getZoomState().setZoom(zf);
			zoomControl.getZoomState().notifyObservers();
		}
	}

	public void onDoubleTap(float x, float y) {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putBoolean(downloadStartedKey, downloadStarted);

		// saving state in bundle, for scrolling to the current position after a restart
		if (horizontalScrollView != null && horizontalScrollView.getSelectedPage() != null) {
			// On tablets an even page index stores the right-hand page number; example: index 4 on
			// a tablet saves the right page, index 5 or any smartphone saves the selected page.
			if (horizontalScrollView.getData().getPageIndex() % 2 == 0 && !Application.isSmartPhone()) {
				savedInstanceState.putString(selectedPageNumber, horizontalScrollView.getData()
						.getSelectedRightPage().getNumber());
			} else {
				savedInstanceState.putString(selectedPageNumber, horizontalScrollView.getData()
						.getSelectedPage().getNumber());
			}
			savedInstanceState.putInt(selectedPageIndex, horizontalScrollView.getData().getPageIndex());
		}

		if (imageZoomView != null && imageZoomView.getZoomState() != null) {
			savedInstanceState.putFloat(zoomLevelKey, imageZoomView.getZoomState().getZoom());
		}

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Unregisters the scroll view, dismisses the dialog, recycles the bitmaps of the page views,
	 * neighbours and current page, then the gallery thumbnails, and finally drops references and
	 * unregisters this activity.
	 */
	@Override
	protected void onDestroy() {
		// Stops the gallery layout retry, which reposts itself while the container has no height.
		galleryHandler.removeCallbacksAndMessages(null);
		if (horizontalScrollView != null) {
			application.getDownloadManager().unRegisterObserver(horizontalScrollView);
		}

		if (onCreateProgressDialog != null)
			onCreateProgressDialog.dismiss();

		if (horizontalScrollView != null && horizontalScrollView.mPageImageViews != null) {
			for (ImageView imageView : horizontalScrollView.mPageImageViews) {
				BitmapHelper.recycleImageZoomViewBitmap((ImageZoomView) imageView);
			}
		}

		if (horizontalScrollView != null && horizontalScrollView.getImageZoomeView() != null) {
			BitmapHelper.recycleImageZoomViewBitmap(horizontalScrollView.getImageZoomeView());
		}

		if (horizontalScrollView != null && horizontalScrollView.mNextImageZoomView != null) {
			BitmapHelper.recycleImageZoomViewBitmap(horizontalScrollView.mNextImageZoomView);
		}

		if (horizontalScrollView != null && horizontalScrollView.mPreviousImageZoomView != null) {
			BitmapHelper.recycleImageZoomViewBitmap(horizontalScrollView.mPreviousImageZoomView);
		}

		if (imageZoomView != null) {
			BitmapHelper.recycleImageZoomViewBitmap(imageZoomView);
		}

		// Each thumbnail is fetched through the adapter with a null convert view; its drawable is
		// cast to BitmapDrawable, its callback cleared and its bitmap recycled before the image
		// view lets go of it.
		if (gallery != null) {
			PageGalleryAdapter adapter = (PageGalleryAdapter) gallery.getAdapter();
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				LinearLayout l = (LinearLayout) adapter.getView(i, null, null);
				ImageView iv = ((ImageView) l.findViewById(R.id.thumbnailView));
				Drawable d = iv.getDrawable();
				d.setCallback(null);

				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				bitmap.recycle();
				iv.setImageDrawable(null);
				iv.setImageBitmap(null);
				iv.setBackgroundDrawable(null);
			}
		}

		horizontalScrollView = null;

		application.getDownloadManager().unRegisterObserver(this);
		application.getDownloadManager().unRegisterPriorityObserver(this);
		// getActivity returns null from here on, unless a newer viewer was created meanwhile.
		if (thisActivity == this) {
			thisActivity = null;
		}

		if (m_contentView != null) {
			nullViewDrawablesRecursive(m_contentView.findViewById(R.id.page_viewer));
		}
		m_contentView = null;

		System.gc();

		super.onDestroy();
	}

	/**
	 * Hides an open gallery first. With gallery style 0 the click position is used directly as the
	 * page index, guarded by the scroll view's page count; otherwise the index is found by
	 * counting pages across all sub-issues until the clicked page matches.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (galleryAnimation != null && galleryAnimation.isMenuVisible()) {
			galleryAnimation.startHide();
		}

		PageGalleryAdapter adapter = (PageGalleryAdapter) parent.getAdapter();
		IPage galleryPage = adapter.getPageForSubIssue(position);

		if (galleryStyle == 0) {
			if (position < horizontalScrollView.getNumberOfPages()) {
				scrollToPage(position, galleryPage);
			}
		} else {
			// Tablet gallery:
			// Resolve page index from page object:
			// Should be accessible from within adapter?
			int index = 0;
			boolean finished = false;
			// Example: sub-issues with 4 and 6 pages and a click on the second page of the second
			// gives index 5; a page not found gives the total page count.
			for (ISubIssue subIssue : this.issue.getSubIssues()) {
				for (IPage page : subIssue.getPages()) {
					if (page.equals(galleryPage)) {
						finished = true;
						break;
					}
					index++;
				}
				if (finished)
					break;
			}

			scrollToPage(index, galleryPage);
		}

		activateScrolling();
	}

	/**
	 * Landscape leaves scrolling and the pinched flag as they are.
	 */
	protected void activateScrolling() {
		if (Application.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
			pinched = false;
			if (horizontalScrollView != null) {
				horizontalScrollView.setEnableScrolling(true);
			}
		}
	}

	protected void deactivateScolling() {
		horizontalScrollView.setEnableScrolling(false);
	}

	/**
	 * Only leaves enlarged mode here; subclasses extend this to perform the scroll.
	 */
	protected void scrollToPage(int index, IPage selectedPage) {
		if (isEnlarged) {
			shrinkImageZoomView();
		}
	}

	/**
	 * Toggles the gallery: shows it when hidden, hides it when visible, does nothing before the
	 * animation exists.
	 */
	public void showNavigationBar(View view) {
		if (galleryAnimation != null && !galleryAnimation.isMenuVisible()) {
			galleryAnimation.startShow();
		} else if (galleryAnimation != null) {
			galleryAnimation.startHide();
		}
	}

	/**
	 * The button's parent container gets the same visibility, so its background area is hidden
	 * along with it.
	 */
	protected void showOverlayButton(android.widget.Button button) {
		if (button != null) {
			if (Application.showOverlayArrows()) {
				button.setVisibility(View.VISIBLE);
				((View) button.getParent()).setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
				((View) button.getParent()).setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void showTitlebarButton(android.view.View button) {
		if (button != null) {
			if (Application.showTitlebarArrows()) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void hideOverlayButton(android.widget.Button button) {
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
			((View) button.getParent()).setVisibility(View.INVISIBLE);
		}
	}

	protected void hideTitlebarButton(android.view.View button) {
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * When enlarged, overlay arrows are hidden and title bar arrows follow the setting. Otherwise
	 * each direction is shown only when at least one of its two neighbouring page slots is
	 * non-null, e.g. on the first page both previous slots are null and both previous arrows are
	 * hidden.
	 */
	protected void updateButtonVisibilty(boolean isEnlarged) {
		if (isEnlarged) {
			hideOverlayButton(previousPageButton);
			hideOverlayButton(nextPageButton);
			showTitlebarButton(previousTitlebarPageButton);
			showTitlebarButton(nextTitlebarPageButton);
		} else {
			if (horizontalScrollView != null) {
				if (horizontalScrollView.getPreviousPage()[0] == null
						&& horizontalScrollView.getPreviousPage()[1] == null) {
					hideOverlayButton(previousPageButton);
					hideTitlebarButton(previousTitlebarPageButton);
				} else {
					showOverlayButton(previousPageButton);
					showTitlebarButton(previousTitlebarPageButton);
				}
				if (horizontalScrollView.getNextPage()[0] == null && horizontalScrollView.getNextPage()[1] == null) {
					hideOverlayButton(nextPageButton);
					hideTitlebarButton(nextTitlebarPageButton);
				} else {
					showOverlayButton(nextPageButton);
					showTitlebarButton(nextTitlebarPageButton);
				}
			}
		}
	}

	public void error(Object soure, Throwable e) {
	}

	public void pageDownloaded(IPage page) {
	}

	/**
	 * Priority downloads get the same handling as normal ones.
	 */
	public void priorityPageDownloaded(IPage page) {
		pageDownloaded(page);
	}

	/**
	 * 
	 * a page byte count has changed
	 * 
	 * @param diff
	 *            bytes since old state
	 * @param page
	 *            the page changed
	 */
	@Override
	public void bytesDownloaded(final int diff, final IPage page) {

		// The progress views are changed only on the UI thread, hence the post.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A page's owner is its sub-issue, whose owner is the issue used for the count.
				IIssue issue = page.getOwner().getOwner(); // page.getOwner() == subissue

				double temp = ((double) issue.getCountLoadedPages() / issue.getNumberOfPages());
				mProgressStatus = (int) ((100) * temp);
				if (mProgress != null) {
					mProgress.setProgress(mProgressStatus);
					// Also hides the bar once the issue reports itself fully downloaded, even if
					// truncation kept the percentage below 100.
					if (mProgress.getProgress() >= 100 || page.getOwner().getOwner().fullyDownloaded()) {
						mProgress.setVisibility(View.INVISIBLE);
					}
				}
			}

		});

	}

	public static void setLastMoveEvent(long last_move_event) {
		BaseJPGViewerActivity.last_move_event = last_move_event;
	}

	/**
	 * Method needed to scroll onto the current page even if device is rotated.
	 */
	public void scrollToPageOnOriantationChange() {
		// A missing index reads as 0; replacing the bundle means a second call finds no page
		// number and does nothing.
		String number = bundle.getString(selectedPageNumber);
		int index = bundle.getInt(selectedPageIndex);
		bundle = new Bundle();
		if (number != null) {
			scrollToPage(index, this.issue.getPageForPageNumber(number));
		}
	}

	/**
	 * Converts the scroll position into a fractional page and picks a direction. Page width is the
	 * layout's measured width divided by its child count: 3 children over 2160 px give 720 px, and
	 * scrollX 1100 gives page 1.53. If the integer part equals the scroll view's page index, as
	 * with 1.53 at index 1, it moves to the next page.
	 */
	public void snapToNearestPage() {
		Log.v("TailoredEpaper", "SmartphoneJPGViewer snapToNearestPage");

		// Scrolling
		if (!pinched) {

			float currentPosition = horizontalScrollView.getScrollX();
			float pagesCount = horizontalScrollView.getLinearLayout().getChildCount();
			float pageLengthInPx = (horizontalScrollView.getLinearLayout().getMeasuredWidth() / pagesCount);

			float currentPage = currentPosition / pageLengthInPx;
			Log.i("BaseJPGViewer", "Current Page: " + currentPage);
			Boolean isBehindHalfScreen = (currentPage - ((int) currentPage)) > 0.5
						&& ((int) currentPage) == horizontalScrollView.getPageIndex();
			
			Log.d(TAG,"Current Page: " + ((int) currentPage) + " PageIndex: " + horizontalScrollView.getPageIndex());

			ScrollDirection scrollDirection;
			if (isBehindHalfScreen) {
				// Userscrollt vor
				Log.v("TailoredEpaper", "SmartphoneJPGViewer isBehindHalfScreen");
				scrollDirection = ScrollDirection.NEXT_PAGE;
				
			} else {
				
				// User scrollt zurück oder bleibt stehen
				float edgePosition =(int) currentPage * pageLengthInPx;
				Log.d(TAG,"Current Page: " + ((int) currentPage) + " PageIndex: " + horizontalScrollView.getPageIndex());
				
				// Example: page 1.39 with currentPageIndex 2 gives 1.89 < 2, so it scrolls back to
				// page 1 and returns, unless currentPageIndex equals the page count.
				if (currentPage + 0.5 < this.currentPageIndex && this.currentPageIndex != issue.getNumberOfPages()) {
					scrollDirection = ScrollDirection.PREVIOUS_PAGE;
					scrollPreviousNext((int)currentPage, scrollDirection);
					return;
				}else if (edgePosition < currentPage && (int) currentPage != edgePosition) {
					scrollDirection = ScrollDirection.NONE;
				} else if ((currentPage - ((int) currentPage)) < 0.5) {
					scrollDirection = ScrollDirection.NONE;
				} else {
					// Fraction of at least 0.5 but a different page index: rounds up when behind
					// the current index, e.g. 1.6 with currentPageIndex 3 becomes page 2, and no
					// scroll direction is passed.
					scrollDirection = ScrollDirection.NONE;
					if (((int) currentPage) < this.currentPageIndex) {
						currentPage = ((int) currentPage) + 1;
					}
				}
			}
			
			scrollPreviousNext((int) currentPage, scrollDirection);
		}
	}

	public int getNumberOfPages() {
		return issue.getNumberOfPages();
	}

	public int getCurrentPageIndex() {
		return currentPageIndex;
	}

	public void setCurrentPageIndex(int currentPageIndex) {
		this.currentPageIndex = currentPageIndex;
	}

	public Bundle getActivityBundle() {
		return this.bundle;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
		Log.w(TAG, "#### low memory #####");
	}

	/**
	 * Leaves enlarged mode only for a real move; NONE keeps the zoomed view.
	 */
	protected void scrollPreviousNext(int currentPage, ScrollDirection scrollDirection) {
		if (isEnlarged && scrollDirection != ScrollDirection.NONE) {
			shrinkImageZoomView();
		}
	}

	protected abstract DialogPositionObject calculateDialogPosition(int x, int y);

	/**
	 * Each zoom view gets its own control, seeded with the view's initial zoom and pan. Only the
	 * current view's control is wired to the multi-touch listener, so newMultiTouchListener has to
	 * be set before this is called with isCurrent true.
	 */
	protected void setZoomControl(ImageZoomView zoomView, boolean isCurrent) {

		final BasicZoomControl localZoomControl = new BasicZoomControl();

		zoomView.setZoomState(localZoomControl.getZoomState());
		localZoomControl.setAspectQuotient(zoomView.getAspectQuotient());
		resetZoomState(localZoomControl, zoomView.initialZoomFactor, zoomView.initialPanX, zoomView.initialPanY);

		if (isCurrent) {
			mZoomControl = localZoomControl;
			newMultiTouchListener.setmZoomControl(mZoomControl);
			imageZoomView = zoomView;
		}

		zoomView.invalidate();

	}

	public void onZoom(float newDist, PointF mid, View v) {
		// The scale is 20 raised to newDist, so 0 keeps the zoom and 0.1 scales by about 1.35; the
		// centre is passed as a fraction of the view's width and height.
		mZoomControl.zoom((float) Math.pow(20d, newDist), mid.x / v.getWidth(), mid.y / v.getHeight());
	}

	/**
	 * Only tablets in landscape are restricted; the method returns false when x falls outside the
	 * visible page area, so single taps there open no dialog.
	 */
	protected Boolean doZooming(float x) {
		Boolean doZoom = true;

		Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		/*
		 * if orientation is landscape and device is a tablet
		 */
		if (!Application.isSmartPhone() && Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			/*
			 * if left page is null detect width of the black space right. calculate the actual
			 * dialog position
			 */
			if (horizontalScrollView.getData().getSelectedPage() == null) {
				// With the left slot empty, the position is probed just past the right page's
				// width to find where the page begins.
				int posX = (int) (horizontalScrollView.getSelectedRightPage().getWidth() + 1f);
				DialogPositionObject dpo = calculateDialogPosition(posX, 0);
				// Converts the dialog geometry into a screen x where the page starts; a negative
				// result is clamped to the left edge.
				int blackAreaX = (int) ((-(dpo.getL() * dpo.getW2() * dpo.getzX()) / dpo.getW1() + dpo.getOffsetX()));
				if (blackAreaX < 0) {
					blackAreaX = 0;
				}
				// x is outside the page area, do not allow zooming.
				if (x < (blackAreaX) || x > (blackAreaX + dpo.getOffsetRightPage())) {
					doZoom = false;
				}

				Log.e(TAG, "#####blackAreaX:" + blackAreaX + "-" + dpo.getOffsetRightPage()
						+ "######");
			} else if (this.horizontalScrollView.getData().getSelectedRightPage() == null) {
				DialogPositionObject dpo = calculateDialogPosition(0, 0);
				int blackAreaX = (int) ((-(dpo.getL() * dpo.getW2() * dpo.getzX()) / dpo.getW1() + dpo.getOffsetX()));

				Log.e(TAG, "#####getmRectDst:" + imageZoomView.getmRectDst().left
						+ "-aoffsetRightPage:" + dpo.getOffsetRightPage() + "-w1:" + dpo.getL() + "######");

				int width=(int) (blackAreaX + dpo.getOffsetRightPage());

				if (x < (blackAreaX) || x > (blackAreaX + dpo.getOffsetRightPage())) {
					doZoom = false;
				}

				Log.e(TAG, "#####blackAreaX:" + blackAreaX + "-aoffsetRightPage:" + dpo.getOffsetRightPage()
						+ "-w1:" + width + "######");
			} else {

				// Both pages shown: while the zoomed view is narrower than 1024px,
				// taps into the black areas left and right of it do not zoom.

				int currentImageZoomViewWidth = imageZoomView.getmRectDst().right - imageZoomView.getmRectDst().left;
				// Example: display 1280 px and view 800 px leave 480 px of black, 240 on each
				// side; taps at x 100 or 1100 do not zoom.
				int blackArea = display.getWidth() - currentImageZoomViewWidth;

				int halfBlackArea = blackArea/2;

				if(currentImageZoomViewWidth < 1024 &&
						(x > 0 && x < halfBlackArea ||
								x > halfBlackArea + currentImageZoomViewWidth && x  < display.getWidth())){
					doZoom=false;
				}
			}
		}
		return doZoom;
	}

	/**
	 * Exceptions from the dialog path are logged and swallowed, so a failed tap does not end the
	 * activity.
	 */
	public void onSingleTap(int x, int y) {
		Boolean doZoom = doZooming(x);
		if (doZoom) {
			try {
				_onSingleTap(x, y);
			} catch (Exception e) {
				Log.e(TAG, "Single tap failed", e);
			}
		}
	}

	/**
	 * Closes an open gallery, then opens a dialog only when the current view has a bitmap to map
	 * the tap onto.
	 */
	protected void _onSingleTap(int posX, int posY) {
		if (galleryAnimation != null && galleryAnimation.isMenuVisible()) {
			showNavigationBar(null);
		}

		if (imageZoomView != null && imageZoomView.getBitmap() != null) {
			DialogPositionObject dpo = calculateDialogPosition(posX, posY);

			showAddonDialog(dpo);
		}
	}

	/**
	 * Every block containing the tap's absolute page position opens a dialog, so overlapping
	 * blocks each open one and restoreDialogBundle keeps the last result.
	 */
	protected void showAddonDialog(DialogPositionObject dpo) {
		IPage page = dpo.getPage();
		if (page != null) {
			for (Block b : page.getBlocks()) {
				if (b.pointInPosition(new Point((int) dpo.getAbsolutePosX(), (int) dpo.getAbsolutePosY()))) {

					restoreDialogBundle = showAddonDialog(dpo, page, b);

				}
			}
		}
	}

	protected Bundle showAddonDialog(DialogPositionObject dpo, IPage page, Block b) {
		return application.getEpaperHandler().showArticle(this, dpo, issue, page, b);
	}

	public static void startViewer(Activity startingActivity, String issueKey) {
		if (Application.getViewerType() == ViewerType.SMARTPHONE_VIEWER) {
			SmartphoneJPGViewerActivity.start(startingActivity, issueKey);
		} else {
			TabletJPGViewerActivity.start(startingActivity, issueKey);
		}
	}

	/**
	 * go to the given page
	 * 
	 * @param page
	 *            the page to go to, located by its sort index
	 */
	public void goToPage(IPage page) {
		// The page's sort index is used as the scroll index.
		scrollToPage(page.getSortIndex(), page);
	}

	/**
	 * nullify all background bitmaps
	 * 
	 * @param v
	 */
	private void nullViewDrawablesRecursive(View v) {
		if (v != null) {
			try {
				ViewGroup viewGroup = (ViewGroup) v;
				int childCount = viewGroup.getChildCount();
				for (int index = 0; index < childCount; index++) {
					View child = viewGroup.getChildAt(index);
					nullViewDrawablesRecursive(child);
				}
			} catch (Exception e) {
				Log.d(TAG, "NullViewDrawablesRecursive failed");
			}

			nullViewDrawable(v);
		}
	}

	/**
	 * Each step runs in its own try, so a view that is not an ImageView or has no bitmap drawable
	 * is skipped without stopping the walk.
	 */
	private void nullViewDrawable(View v) {
		try {
			v.setBackgroundDrawable(null);
			BitmapDrawable bd = (BitmapDrawable) v.getBackground();
			Bitmap bm = bd.getBitmap();
			bm.recycle();

		} catch (Exception e) {
			Log.d(TAG, "NullViewDrawable failed");
		}

		try {
			ImageView iv = (ImageView) v;
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			Bitmap bm = bd.getBitmap();
			bm.recycle();
			iv.setImageDrawable(null);
			iv.setBackgroundDrawable(null);
		} catch (Exception e) {

		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with a null root so the root view itself is kept, letting onDestroy walk the
		// hierarchy.
		ViewGroup mainView = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(mainView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The content view must be a ViewGroup, or this cast throws.
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	/**
	 * Returns 1 when there is no current view; otherwise the zoom along x corrected by the view's
	 * aspect quotient, and getZoomY does the same along y.
	 */
	public float getZoomX() {
		return imageZoomView != null ? imageZoomView.getZoomState()
				.getZoomX(imageZoomView.getAspectQuotient().get()) : 1;
	}

	public float getZoomY() {
		return imageZoomView != null ? imageZoomView.getZoomState()
				.getZoomY(imageZoomView.getAspectQuotient().get()) : 1;
	}

}
