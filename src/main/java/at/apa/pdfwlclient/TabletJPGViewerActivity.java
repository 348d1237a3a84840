/*
 * Shows a JPG-based issue on a tablet as a horizontally scrolling strip of page image views. The
 * strip's slots follow one rule throughout: page index 0 sits alone in slot 0, and for any other
 * index the slot is index / 2 for even indexes and index / 2 + 1 for odd ones, so pages 1 and 2
 * share slot 1, pages 3 and 4 share slot 2, and so on. Swipes, button presses, gallery picks and
 * snapping after a scroll all end in scrollPreviousNext or scrollToPage. Those two methods move
 * the strip, swap the selected imageZoomView and hand out zoom controls. Pinch and double-tap
 * zooming enlarge or shrink the selected view's frame and shift the strip, and
 * calculateDialogPosition uses the resulting geometry to map a touch on screen to pixel
 * coordinates on a page image.
 */
package at.apa.pdfwlclient;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.apa.pdfwlclient.adapters.PageGalleryAdapter;
import at.apa.pdfwlclient.data.datasources.JPGViewerDataSource;
import at.apa.pdfwlclient.dialog.DialogPositionObject;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView.PageSelected;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView.ScrollDirection;
import at.apa.pdfwlclient.views.TabletHorizontalScrollView;
import at.apa.pdfwlclient.views.gesturefilter.GestureHandler;
import at.apa.pdfwlclient.views.image.zoom.BasicZoomControl;
import at.apa.pdfwlclient.views.image.zoom.DoubleImageZoomView;
import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;
import at.apa.pdfwlclient.views.image.zoom.NewMultiTouchListener;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Receives the GestureHandler callbacks (swipe, pinch, zoom, double tap, snap) for the
 * NewMultiTouchListener that initUIComponents creates with this activity.
 */
public class TabletJPGViewerActivity extends BaseJPGViewerActivity implements
        GestureHandler
{

    private static final String TAG = "TabletJPGViewer";

    /**
     * Static, so every instance of this activity shares the same single background thread.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Assigned in init from getApplication(); the static Application helpers used elsewhere do not
     * need it.
     */
    private Application application;

    // Size of an Displayed Image before Enlarge Image
    int imageSizeBeforeEnlarge = 0;

    // Display Object for determining screen size
    Display display;

    // Array with high resolution image files
    File[] highResImages;

    // Array with thumbnail image files
    File[] thumbnailImages;

    boolean fullSized;

    /**
     * super.onCreate runs before init, so anything the base activity prepares is already available
     * when the scroll view and UI components are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
        Handler mHandler = new Handler();
        // The Handler is created on the thread running onCreate, so the dismissal runs on that
        // same thread one second (1000 ms) after creation.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                onCreateProgressDialog.dismiss();
            }
        }, 1000L);
    }

    /** called from onCreate() initalizes all UI components */
    private void init()
    {
        // init only builds the UI when initHorizontalScrollView returns true. Otherwise the
        // buttons, gallery and touch listener stay unset and no observer is registered.
        application = (Application) getApplication();

        // Set display Object
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (initHorizontalScrollView())
        {

            initUIComponents();
            // smartphone tablet changes
            if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Landscape starts with the whole spread selected, while portrait starts on
                // RIGHT_PAGE. That matches the rule used elsewhere here that even indexes, such as
                // the starting index 0, are right pages.
                horizontalScrollView.getData().setPageSelected(
                        PageSelected.DOUBLE_PAGE);
            }
            else
            {
                horizontalScrollView.getData().setPageSelected(
                        PageSelected.RIGHT_PAGE);
            }

            // initCanceled is set by onDestroy. The check keeps a destroyed activity from
            // registering its scroll view with the download manager.
            if (!initCanceled)
            {
                Log.d(TAG, "Register horizontalScrollView: "
                        + horizontalScrollView);
                // After this call the scroll view receives download notifications as an observer
                // of the application-wide download manager.
                Application.getDownloadManager().registerObserver(
                        horizontalScrollView);
            }
        }
    }

    /**
     * Requires initHorizontalScrollView to have set linearLayout and horizontalScrollView, and
     * expects linearLayout to hold at least two FrameLayout children, because children 1 and 0 are
     * read unconditionally.
     */
    @Override
    protected void initUIComponents()
    {
        super.initUIComponents();

        // The listener first receives the mZoomControl that exists before the loop. The loop then
        // replaces it with the control built for slot 0.
        newMultiTouchListener = new NewMultiTouchListener(this, mZoomControl);

        // Walks slot 1 and then slot 0, giving each ImageZoomView a fresh BasicZoomControl reset
        // to that view's initial zoom and pan. Because the loop ends at 0, mZoomControl is left as
        // slot 0's control.
        for (int i = 1; i >= 0; i--)
        {
            FrameLayout frameLayout = (FrameLayout) linearLayout
                    .getChildAt(i);
            if (frameLayout.getChildAt(0) instanceof ImageZoomView)
            {
                imageZoomView = (ImageZoomView) frameLayout.getChildAt(0);
                // Reset The Zoom State Again :)
                mZoomControl = new BasicZoomControl();
                imageZoomView.setZoomState(mZoomControl.getZoomState());
                mZoomControl.setAspectQuotient(imageZoomView
                        .getAspectQuotient());
                resetZoomState(mZoomControl, imageZoomView.initialZoomFactor,
                        imageZoomView.initialPanX, imageZoomView.initialPanY);
                if (i == 0)
                {
                    // Only slot 0's control goes to the touch listener, so gestures start out
                    // driving the cover view.
                    newMultiTouchListener.setmZoomControl(mZoomControl);
                }
            }
        }

        // Overrides the view picked in the loop with the first entry of the scroll view's page
        // image list, which becomes the selected view.
        imageZoomView = (ImageZoomView) horizontalScrollView.mPageImageViews
                .getFirst();

        int displayHeight = display.getHeight();

        horizontalScrollView.setOnTouchListener(newMultiTouchListener);

        previousTitlebarPageButton = (ImageView) findViewById(R.id.jpegviewer_navbar_prev);
        nextTitlebarPageButton = (ImageView) findViewById(R.id.jpegviewer_navbar_next);

        previousPageButton = (Button) findViewById(R.id.button_previous_page);
        nextPageButton = (Button) findViewById(R.id.button_next_page);

        // Both page buttons are stretched to the full display height so they can be tapped
        // anywhere along the screen edge.
        previousPageButton.setHeight(displayHeight);
        nextPageButton.setHeight(displayHeight);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);

        LinearLayout linPreviousPage = (LinearLayout) findViewById(R.id.linear_layout_previous_page);
        LinearLayout linNextPage = (LinearLayout) findViewById(R.id.linear_layout_next_page);

        // The dimension resource is multiplied by density after lookup. getDimension yields a
        // float and getDimensionPixelSize an int, so only the width keeps fractions until the
        // cast.
        int previousNextButtonWidth = (int) (getResources()
                .getDimension(R.dimen.jpg_viewer_previous_next_button_width) * metrics.density);

        int previousNextButtonHeight = (int) (getResources()
                .getDimensionPixelSize(R.dimen.jpg_viewer_previous_next_button_height) * metrics.density);

        FrameLayout.LayoutParams paramsPreviousButton = new FrameLayout.LayoutParams(
                previousNextButtonWidth, previousNextButtonHeight);
        // The previous-page container is centred vertically on the left edge of its FrameLayout;
        // the next-page container below is centred vertically on the right edge.
        paramsPreviousButton.gravity = Gravity.CENTER_VERTICAL;

        FrameLayout.LayoutParams paramsNextButton = new FrameLayout.LayoutParams(
                previousNextButtonWidth,
                previousNextButtonHeight);
        paramsNextButton.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        linPreviousPage.setLayoutParams(paramsPreviousButton);
        linNextPage.setLayoutParams(paramsNextButton);

        // Button visibility depends on whether the current image is enlarged; the same call closes
        // every navigation and zoom path in this class.
        updateButtonVisibilty(isEnlarged);

        // The gallery only gets an adapter when an issue exists. Its item clicks are delivered
        // back to this activity.
        if (issue != null)
        {
            PageGalleryAdapter adapter = new PageGalleryAdapter(
                    getApplicationContext(), galleryStyle, thumbnailImages, issue);
            gallery.setAdapter(adapter);
            gallery.setOnItemClickListener(this);
        }

        horizontalScrollView.setSmoothScrollingEnabled(true);
    }

    /**
     * inits the HorizontalScrollView for JPG Based issues
     * 
     * @return returns false if there is no issue or the activity is finishing, otherwise true
     */
    @Override
    protected boolean initHorizontalScrollView()
    {
        // Returns true only when an issue exists and the activity was not finishing at either
        // check. In that case the content view has been set.
        boolean retVal = false;

        // Built in a local variable and copied to the field only after it has been placed in the
        // layout, so the field never points at a half-built view.
        final TabletHorizontalScrollView horizontalScrollView = new TabletHorizontalScrollView(
                this);
        horizontalScrollView.setVerticalScrollBarEnabled(false);
        horizontalScrollView.setHorizontalScrollBarEnabled(false);

        horizontalScrollView.setBackgroundColor(getResources().getColor(
                R.color.viewer_background));

        // With no issue, nothing is laid out and setContentView is never called.
        if (issue != null)
        {
            JPGViewerDataSource dataSource = new JPGViewerDataSource();
            dataSource.issue = this.issue;
            horizontalScrollView.setData(dataSource);
            horizontalScrollView.setIssue(issue);
            // Page heights are fixed from the issue before addImageViews creates the image views.
            horizontalScrollView.setMaxHeightPages();

            // isFinishing is checked before and again after addImageViews, so a finish request
            // that arrives in between stops the layout step.
            if (!isFinishing())
            {
                linearLayout = horizontalScrollView.addImageViews();

                if (!isFinishing())
                {
                    try
                    {

                        // The returned LinearLayout of page slots becomes the scroll view's child.
                        // Later code finds it again via R.id.scroll_view and getLinearLayout().
                        horizontalScrollView.addView(linearLayout);

                        setContentView(R.layout.jpg_viewer_base_layout);

                        FrameLayout pageViewer = (FrameLayout) findViewById(R.id.page_viewer);

                        // Inserted at child index 0 of page_viewer, so any other children of that
                        // FrameLayout, such as the page buttons, draw above the pages.
                        pageViewer.addView(
                                horizontalScrollView,
                                0,
                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.MATCH_PARENT));

                        // Published to the field only once the add calls above have succeeded.
                        this.horizontalScrollView = horizontalScrollView;
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "adding scrollview failed", e);
                    }
                    // Set even when the try block threw. In that case init still continues into
                    // initUIComponents, and the field may not have been assigned by this call.
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Launches the viewer for one issue, passing its id as the "ISSUE_ID" extra.
     */
    public static void start(final Context ctx, final String issueId)
    {
        final Intent i = new Intent(ctx, TabletJPGViewerActivity.class);
        // NEW_TASK allows starting from a non-activity context. CLEAR_TOP with SINGLE_TOP reuses
        // an existing viewer at the top of the task instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra("ISSUE_ID", issueId);

        ctx.startActivity(i);
    }

    @Override
    public void onSwipe(int direction)
    {
        // SWIPE_LEFT advances a page and SWIPE_RIGHT goes back. Other values are ignored.
        switch (direction)
        {
            // Swipes pass the activity's own currentPageIndex, whereas the page buttons pass the
            // scroll view's page index.
            case NewMultiTouchListener.SWIPE_LEFT:
                scrollPreviousNext(currentPageIndex, ScrollDirection.NEXT_PAGE);
                Log.d("TAG", "Swipe left");
                break;
            case NewMultiTouchListener.SWIPE_RIGHT:
                scrollPreviousNext(currentPageIndex,
                        ScrollDirection.PREVIOUS_PAGE);
                Log.d("TAG", "Swipe right");
                break;
        }
    }

    @Override
    protected void onDestroy()
    {

        // The flag is written under this activity's lock so the check in init sees that the
        // activity is shutting down.
        synchronized (this)
        {
            initCanceled = true;
        }

        // The neighbouring page views drop their images and the scroll view drops its references
        // to them before the base class tears down.
        if (horizontalScrollView != null
                && horizontalScrollView.mNextImageZoomView != null)
        {
            horizontalScrollView.mNextImageZoomView
                    .setImage(null);
            horizontalScrollView.mNextImageZoomView = null;
        }

        if (horizontalScrollView != null
                && horizontalScrollView.mPreviousImageZoomView != null)
        {
            horizontalScrollView.mPreviousImageZoomView
                    .setImage(null);
            horizontalScrollView.mPreviousImageZoomView = null;
        }

        super.onDestroy();
    }

    /**
     * Called when button "next page" is pressed. Shows next page.
     */
    public void nextPageButtonPressed(final View view)
    {
        // Scrolling is activated before the move. The scroll view's own page index is the starting
        // point.
        activateScrolling();
        scrollPreviousNext(horizontalScrollView.getPageIndex(),
                ScrollDirection.NEXT_PAGE);
    }

    /**
     * Called when button "previous page" is pressed. Shows previous page.
     */
    public void previousPageButtonPressed(final View view)
    {
        activateScrolling();
        scrollPreviousNext(horizontalScrollView.getPageIndex(),
                ScrollDirection.PREVIOUS_PAGE);
    }

    /**
     * Turns a screen touch (posX, posY) into pixel coordinates on the touched page's image. It
     * does so by undoing the view's destination offset, the zoom and the pan, and by picking which
     * page of a spread was hit. Every intermediate value is returned in the DialogPositionObject
     * along with the page.
     */
    @Override
    protected DialogPositionObject calculateDialogPosition(final int posX,
            final int posY)
    {
        // absolute Image Left/Top from Panning
        int pannigOffsetX = imageZoomView.getmRectSrc().left;

        // Zoom factors come from the shared zoom state, weighted by the view's aspect quotient,
        // for each axis.
        double zoomFactorX = imageZoomView.getZoomState().getZoomX(
                imageZoomView.getAspectQuotient().get());

        // Size of Original Image and Screen Image
        double widthOriginalImage = imageZoomView.getBitmap().getWidth();
        double widthImageView = imageZoomView.getWidth();

        double zoomFactorY = imageZoomView.getZoomState().getZoomY(
                imageZoomView.getAspectQuotient().get());

        int pannigOffsetY = imageZoomView.getmRectSrc().top;

        double offsetYDifferentPageRatio = 0.0;
        double lastPageOffset = 0.0;

        // Left edge of the drawn image on screen. Touch x is measured from here.
        double imagePosXoffset = imageZoomView.getmRectDst().left;

        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && imageZoomView.isLastPage)
        {
            imagePosXoffset = imageZoomView.getmRectDst().left;
        }

        // Calculated Position Based on Touch Pos on Image and Pan/Zoom Values
        double correctPosX = Math.ceil((posX - imagePosXoffset)
                * (widthOriginalImage / (widthImageView * zoomFactorX)) + pannigOffsetX);

        double heightOriginalImage;
        // Size of one Page
        double widthPage;

        // If it is Landscape Page and has 2 Pages
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // A first x estimate that lies beyond the selected page's width means the touch fell
            // on the right page of the spread. That page's width doubled is then used as the
            // spread width. Pan offsets are divided by that page's scale, so a scale of 0.5 turns
            // a pan of 300 into 600.
            if (correctPosX > horizontalScrollView.getSelectedPage().getWidth())
            {
                widthOriginalImage = ((DoubleImageZoomView) imageZoomView)
                        .getRightPage().getWidth() * 2.0f;
                heightOriginalImage = ((DoubleImageZoomView) imageZoomView)
                        .getRightPage().getHeight();
                offsetYDifferentPageRatio = ((DoubleImageZoomView) imageZoomView)
                        .getOffsetYRightPage();
                pannigOffsetY = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                        .getScaleRightPage()) * pannigOffsetY);
                pannigOffsetX = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                        .getScaleRightPage()) * pannigOffsetX);
            }
            else
            {
                widthOriginalImage = ((DoubleImageZoomView) imageZoomView)
                        .getLeftPage().getWidth() * 2.0f;
                heightOriginalImage = ((DoubleImageZoomView) imageZoomView)
                        .getLeftPage().getHeight();
                offsetYDifferentPageRatio = ((DoubleImageZoomView) imageZoomView)
                        .getOffsetYLeftPage();
                pannigOffsetY = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                        .getScaleLeftPage()) * pannigOffsetY);
                pannigOffsetX = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                        .getScaleLeftPage()) * pannigOffsetX);
            }
            // Each page of the landscape spread is half the spread width.
            widthPage = widthOriginalImage / 2.0;
        }
        // Check if Actual Page is Last in Double Page Row
        else if (horizontalScrollView.getData().getSelectedPage() == null)
        {
            // In portrait with no selected (left) page, only the right page is shown. Its own
            // width is the full width, and x is measured from 0.
            widthOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getRightPage().getWidth();
            heightOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getRightPage().getHeight();
            widthPage = widthOriginalImage;
            imagePosXoffset = 0.0;
        }
        else if (horizontalScrollView.getData().getSelectedRightPage() == null)
        {
            // With no right page, only the left page is shown, handled like the single right page
            // above.
            widthOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getLeftPage().getWidth();
            heightOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getLeftPage().getHeight();
            widthPage = widthOriginalImage;
            imagePosXoffset = 0.0;
        }
        else if (horizontalScrollView.getPageIndex() % 2 == 0)
        {
            // Even index in portrait means the right page of a spread. The spread is two
            // right-page widths, and pan offsets are scaled by the right page's scale.
            widthOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getRightPage().getWidth() * 2.0f;
            heightOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getRightPage().getHeight();
            offsetYDifferentPageRatio = ((DoubleImageZoomView) imageZoomView)
                    .getOffsetYRightPage();
            widthPage = widthOriginalImage / 2.0;
            pannigOffsetY = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                    .getScaleRightPage()) * pannigOffsetY);
            pannigOffsetX = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                    .getScaleRightPage()) * pannigOffsetX);
            // When enlarged, x is measured from lastShiftOffset, the amount
            // enlargeImageViewPortrait shifted the strip for a right page. Otherwise it is
            // measured from a fixed 20 px.
            imagePosXoffset = isEnlarged ? lastShiftOffset : 20.0;
        }
        else
        {
            // Odd index in portrait means the left page of a spread. The x offset stays at the
            // destination rectangle's left edge.
            widthOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getLeftPage().getWidth() * 2.0f;
            heightOriginalImage = ((DoubleImageZoomView) imageZoomView)
                    .getLeftPage().getHeight();
            offsetYDifferentPageRatio = ((DoubleImageZoomView) imageZoomView)
                    .getOffsetYLeftPage();
            widthPage = widthOriginalImage / 2.0;
            pannigOffsetY = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                    .getScaleLeftPage()) * pannigOffsetY);
            pannigOffsetX = (int) ((1.0f / ((DoubleImageZoomView) imageZoomView)
                    .getScaleLeftPage()) * pannigOffsetX);
        }

        // height of the whole image on screen
        double screenScale = widthImageView * zoomFactorX / widthOriginalImage;
        // On-screen height of the whole image, using the horizontal screen scale. For example,
        // view width 1000, zoom 2 and original width 2000 give scale 1.0, so an original height of
        // 2800 stays 2800.
        int heightWholeImage = (int) (screenScale * heightOriginalImage);
        if (offsetYDifferentPageRatio != 0.0)
        { // Portrait Page Ratio
            double newAspectQuotient = widthOriginalImage
                    / heightOriginalImage
                    / (widthImageView / heightWholeImage);
            double newZoomFactorY = imageZoomView.getZoomState()
                    .getZoomY((float) newAspectQuotient);
        }

        // Reads the top of the view five levels above imageZoomView, so it depends on that exact
        // nesting depth of the layout.
        View lo = (View) imageZoomView.getParent().getParent().getParent().getParent().getParent();
        int lot = lo.getTop();
        int imageTop = imageZoomView.getmRectDst().top + lot;
        // offsetY is only passed through in the result. The y mapping below uses the destination
        // rectangle and padding directly.
        double offsetY = ((View) imageZoomView.getParent()).getPaddingTop() + imageTop;
        // A fixed 1.0, so it does not change the y scale below.
        double yRatioPixel = 1.0;

        // Recomputed with the offsets, widths and pans chosen above. For example, posX 500, offset
        // 100, width 2000, view 1000 and zoom 2 give 400 × (2000 / 2000) = 400, plus a pan of 300,
        // which is 700.
        correctPosX = Math.ceil((posX - imagePosXoffset)
                * (widthOriginalImage / (widthImageView * zoomFactorX)) + pannigOffsetX);
        // The touch y is made relative to the drawn image's top, less the parent's top padding.
        double posYCorrected = posY
                - (imageZoomView.getmRectDst().top - ((View) imageZoomView.getParent()).getPaddingTop());
        // The y scale is original height over on-screen height. For example, 2800 / 1400 = 2, so a
        // corrected y of 200 with a pan of 50 becomes 2 × 200 + 50 = 450.
        double correctPosY = Math.ceil(heightOriginalImage / (heightWholeImage * yRatioPixel)
                * posYCorrected + pannigOffsetY);

        Log.d(TAG, "Overlay Coordinates: x:" + correctPosX + " y: " + correctPosY);

        IPage page;
        // In landscape, an x past one page width belongs to the right page. x is then made
        // relative to that page, for example 1300 − 1000 = 300. The x offset moves right by the
        // right page's on-screen width (lastPageOffset).
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            lastPageOffset = widthImageView * zoomFactorX / widthOriginalImage * widthPage;
            Log.e(TAG, "###width:" + widthPage);
            if (correctPosX > widthPage)
            {
                correctPosX -= widthPage;
                imagePosXoffset += lastPageOffset;
                page = horizontalScrollView.getSelectedRightPage();
            }
            else
            {
                page = horizontalScrollView.getSelectedPage();
            }
        }
        else if (horizontalScrollView.getPageIndex() % 2 == 0
                && horizontalScrollView.getPageIndex() != 0)
        {
            // In portrait, a non-zero even index takes the right page. Extra x offset is only
            // added when the zoom differs from the initial factor.
            page = horizontalScrollView.getSelectedRightPage();
            int secondPageOffset = 0;
            // check whether image is zoomed
            if (imageZoomView.getZoomState().getZoom() != imageZoomView.getInitialZoomFactor())
            {
                int offsetImageView = 0;
                // The display width is scaled into image pixels, then half the bitmap width is
                // removed and 20 added. The result shifts both the pan and the x estimate.
                secondPageOffset = (int) ((display.getWidth() - offsetImageView) * widthOriginalImage
                        / (widthImageView * zoomFactorX))
                        - imageZoomView.getBitmap().getWidth() / 2 + 20;
            }

            pannigOffsetX += secondPageOffset;
            correctPosX += secondPageOffset;
            // An x that still lies past one page width is folded back onto the right page.
            if (correctPosX > widthPage)
            {
                correctPosX -= widthPage;
            }
        }
        else
        {
            // Any other portrait case, including index 0 and odd indexes, uses the selected (left
            // or single) page.
            page = horizontalScrollView.getSelectedPage();
        }

        // The page may be null when the selection lacks the chosen side, for example
        // getSelectedRightPage on a spread without a right page.
        return new DialogPositionObject(page, correctPosX, correctPosY,
                widthOriginalImage, widthImageView, heightOriginalImage,
                heightWholeImage, yRatioPixel, zoomFactorX,
                imagePosXoffset, offsetY, pannigOffsetX, pannigOffsetY,
                lastPageOffset);
    }

    /**
     * Enlarges when the zoom rises above the initial factor while not enlarged. Shrinks only when
     * the zoom equals the initial factor exactly while enlarged. Any other combination leaves the
     * layout as it is, though the buttons are refreshed every time.
     */
    @Override
    public void onPinch()
    {
        // Compared against the view's initialZoomFactor, the same value resetZoomState uses.
        if (!isEnlarged
                && imageZoomView.getZoomState().getZoom() > imageZoomView.initialZoomFactor)
        {
            enlargeImageZoomView();
        }
        else if (isEnlarged
                && imageZoomView.getZoomState().getZoom() == imageZoomView.initialZoomFactor)
        {
            shrinkImageZoomView();
        }
        updateButtonVisibilty(isEnlarged);
    }

    /**
     * Manipulates the width of the current image in order to make place on tablet screen.
     */
    @Override
    protected void enlargeImageZoomView()
    {
        // The base enlargement runs first; the orientation-specific layout changes follow.
        super.enlargeImageZoomView();
        if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            enlargeImageViewLandscape();
        }
        else
        {
            enlargeImageViewPortrait();
        }
    }

    /**
     * Pins the selected view's frame to an explicit size so the view can fill it while zoomed. The
     * padding and strip shift depend on whether the view is the first page, the last page, a left
     * page or a right page.
     */
    private void enlargeImageViewPortrait()
    {
        // Kept at 0, so the frame keeps the view's current width.
        int enlargeFactor = 0;
        // Read before any padding is changed so later branches can restore it.
        final int paddingLeft = ((View) imageZoomView.getParent()).getPaddingLeft();
        if (imageZoomView.isFirstPage)
        {
            // Stored so shrinkImageZoomViewPortrait can restore the width. It is only stored for
            // the first and last page here, and only those branches read it when shrinking.
            imageSizeBeforeEnlarge = imageZoomView.getWidth();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageZoomView.getWidth() + enlargeFactor,
                    imageZoomView.getHeight());
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(0, 0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();
        }
        else if (imageZoomView.isLastPage)
        {
            // The last page keeps its left padding, unlike the first page.
            imageSizeBeforeEnlarge = imageZoomView.getWidth();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageZoomView.getWidth() + enlargeFactor,
                    imageZoomView.getHeight());
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(paddingLeft,
                    0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();

            // Waits 100 ms on a background thread. onPostExecute then performs the shift on the UI
            // thread, after the layout change has had a chance to be applied.
            final AsyncTask<Void, Void, Void> startScrollTask = new AsyncTask<Void, Void, Void>()
            {

                @Override
                public Void doInBackground(final Void[] params)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException e)
                    {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result)
                {
                    // A shift by 0 re-aligns the strip on the resized frame without moving it by
                    // any offset.
                    shiftImageViewInScrollViewBy(0);
                }

            };
            startScrollTask.execute((Void[]) null);
        }
        else if (horizontalScrollView.getData().getPageSelected() == PageSelected.LEFT_PAGE)
        {
            // A left page needs no extra shift; its left padding is kept.
            shiftImageViewInScrollViewBy(0);
            ((View) imageZoomView.getParent()).setPadding(paddingLeft,
                    0, 0, 0);
        }
        else
        {
            // A right page is shifted left so it becomes fully visible. The shift equals the
            // display width minus the view's visible width, so 1280 − 800 gives a shift of −480.
            lastShiftOffset = 0;
            final Rect hitRect = new Rect();
            imageZoomView.getLocalVisibleRect(hitRect);
            // offset = display width minus the visible width of the image view
            lastShiftOffset = Application.getDefaultDisplay().getWidth() - (hitRect.right - hitRect.left);
            // Saved so scrollPreviousNext can restore this scroll position when called with NONE
            // while enlarged.
            lastPosX = horizontalScrollView.getScrollX();
            // The negative value moves the strip left by lastShiftOffset.
            // shrinkImageZoomViewPortrait shifts back by the same positive amount.
            shiftImageViewInScrollViewBy(-lastShiftOffset);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();
        }
    }

    /**
     * Landscape variant. Every branch widens the frame to the view width plus 20 px and records
     * the old width; enlargeHeightFactor is 0, so the height is unchanged.
     */
    private void enlargeImageViewLandscape()
    {
        int enlargeHeightFactor = 0;
        final int paddingLeft = ((View) imageZoomView.getParent()).getPaddingLeft();
        if (imageZoomView.isFirstPage)
        {
            // First page: padding is cleared and no shift follows.
            imageSizeBeforeEnlarge = imageZoomView.getWidth();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageZoomView.getWidth() + 20, imageZoomView.getHeight()
                            + enlargeHeightFactor);
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(0, 0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();
        }
        else if (imageZoomView.isLastPage)
        {
            // Last page: left padding is kept and the shift waits 100 ms, as in portrait.
            imageSizeBeforeEnlarge = imageZoomView.getWidth();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageZoomView.getWidth() + 20, imageZoomView.getHeight());

            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(paddingLeft,
                    0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();

            final AsyncTask<Void, Void, Void> startScrollTask = new AsyncTask<Void, Void, Void>()
            {

                @Override
                public Void doInBackground(final Void[] params)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (final InterruptedException e)
                    {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result)
                {
                    shiftImageViewInScrollViewBy(0);
                }

            };
            startScrollTask.execute((Void[]) null);
        }
        else
        {
            // Any middle spread: padding is kept and the strip is re-aligned at once.
            imageSizeBeforeEnlarge = imageZoomView.getWidth();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageZoomView.getWidth() + 20, imageZoomView.getHeight()
                            + enlargeHeightFactor);
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(paddingLeft,
                    0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
            horizontalScrollView.invalidate();

            // Shifting by 0 re-aligns the strip after the frame widened by 20 px.
            shiftImageViewInScrollViewBy(0);
        }
    }

    /**
     * Manipulates the width of the current image in order to NOT fill the complete tablet screen.
     */
    @Override
    protected void shrinkImageZoomView()
    {
        // Mirrors enlargeImageZoomView: the base shrink runs first, then the orientation-specific
        // restore.
        super.shrinkImageZoomView();
        if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            shrinkImageZoomViewLandscape();
        }
        else
        {
            shrinkImageZoomViewPortrait();
        }
    }

    /**
     * Restores the portrait layout changed by enlargeImageViewPortrait. When PageSelected is
     * neither LEFT_PAGE nor RIGHT_PAGE, the middle pages are left unchanged.
     */
    private void shrinkImageZoomViewPortrait()
    {
        int shrinkShift = 0;
        if (imageZoomView.isFirstPage)
        {
            // The first page gets back the width recorded at enlargement, with padding cleared.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageSizeBeforeEnlarge, imageZoomView.getHeight());
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(0, 0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
        }
        else if (imageZoomView.isLastPage)
        {
            // The last page gets back the recorded width plus 20 px. Its padding is not touched
            // here.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageSizeBeforeEnlarge + 20, imageZoomView.getHeight());
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
        }
        else if (horizontalScrollView.getData().getPageSelected() == PageSelected.LEFT_PAGE)
        {
            // shrinkShift is still 0 for a left page, matching the zero shift applied on
            // enlargement.
            shiftImageViewInScrollViewBy(shrinkShift);
        }
        else if (horizontalScrollView.getData().getPageSelected() == PageSelected.RIGHT_PAGE)
        {
            // Undoes the −lastShiftOffset shift, for example +480 after a −480 shift.
            shrinkShift = lastShiftOffset;
            shiftImageViewInScrollViewBy(shrinkShift);
            horizontalScrollView.invalidate();
        }
    }

    /**
     * Restores the landscape layout. The first page gets the recorded width, while the last and
     * middle pages get the recorded width plus 20 px.
     */
    private void shrinkImageZoomViewLandscape()
    {
        int shrinkShift = 0;
        final int paddingLeft = ((View) imageZoomView.getParent()).getPaddingLeft();
        if (imageZoomView.isFirstPage)
        {
            // The + 0 keeps the first page at exactly the recorded width.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageSizeBeforeEnlarge + 0, imageZoomView.getHeight());
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(0, 0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
        }
        else if (imageZoomView.isLastPage)
        {
            // The last page's padding is left as it is.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageSizeBeforeEnlarge + 20, imageZoomView.getHeight());
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
        }
        else
        {
            // Middle spreads keep their left padding and are re-aligned with a zero shift.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    imageSizeBeforeEnlarge + 20, imageZoomView.getHeight());
            ((View) imageZoomView.getParent()).setLayoutParams(params);
            ((View) imageZoomView.getParent()).setPadding(paddingLeft,
                    0, 0, 0);
            final FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            imageZoomView.setLayoutParams(params2);
            imageZoomView.invalidate();
            shiftImageViewInScrollViewBy(shrinkShift);
        }
    }

    /**
     * Moves one step in scrollDirection from oldPageIndex, or re-aligns in place for NONE. It
     * updates the page indexes and spread selection, scrolls to the slot's x position, moves the
     * selection highlight and redistributes zoom controls.
     */
    @Override
    protected void scrollPreviousNext(final int oldPageIndex,
            final ScrollDirection scrollDirection)
    {

        // Full measured width of the slot strip; the slot width is derived from it below.
        int total = horizontalScrollView.getLinearLayout().getMeasuredWidth();
        if (isEnlarged)
        {
            total += 0;
        }

        final float scrollViewWidth = total;
        // Holds isEnlarged as it was before the base call; the portrait branch uses it for a
        // per-page correction.
        final boolean previouslyEnlarged = isEnlarged;
        float pagesCount;
        float widthOfPageInPx;
        super.scrollPreviousNext(oldPageIndex, scrollDirection);
        int index = oldPageIndex;
        int posX;
        // Landscape works in slots. The two pages of a spread move together, so a step can change
        // the page index by one or two.
        if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Integer division. For example, 11 pages give 5 spreads, plus the cover slot.
            pagesCount = issue.getNumberOfPages() / 2;
            float removePixelOffset = 10;
            // For example, a strip 6010 px wide loses 10 px and is divided by 6 slots, giving 1000
            // px per slot.
            widthOfPageInPx = (scrollViewWidth - removePixelOffset)
                    / (1 + pagesCount);
            posX = 0;
            switch (scrollDirection)
            {
                case PREVIOUS_PAGE:
                    // Only moves when a previous page exists. Otherwise index stays at
                    // oldPageIndex and the scroll simply re-aligns.
                    if (horizontalScrollView.getPreviousPage()[1] != null)
                    {
                        // Above index 1 the index drops by two, for example 3 → 1 or 4 → 2. From
                        // index 1 it drops by one to the cover at 0. currentPageIndex changes by
                        // the same amount.
                        if (index > 1)
                        {
                            horizontalScrollView.decrementPageIndex();
                            index = horizontalScrollView.decrementPageIndex();
                            currentPageIndex -= 2;
                        }
                        else
                        {
                            index = horizontalScrollView.decrementPageIndex();
                            currentPageIndex--;

                        }
                        horizontalScrollView.setSelectedDoublePage(
                                horizontalScrollView.getPreviousPage()[0],
                                horizontalScrollView.getPreviousPage()[1], index);
                        horizontalScrollView.setFocusToPageOnScrollFinished(true);
                    }
                    // Converts the page index to its slot's x position. For example, index 3 is
                    // slot 2, which is 2000 px with 1000 px slots.
                    if (index % 2 == 0)
                    {
                        posX = (int) (((index / 2)) * widthOfPageInPx);
                    }
                    else
                    {
                        posX = (int) (((index / 2) + 1) * widthOfPageInPx);
                    }
                    break;
                case NEXT_PAGE:
                    // For example, with 11 pages, index 9 gives 9 + 1 + 1 = 11, which is not below
                    // 11, so the strip stays put.
                    if (index + 1 + index % 2 < issue.getNumberOfPages())
                    {
                        // From the cover or a right (even) page, going forward moves one page onto
                        // the next spread's left page; from a left (odd) page it moves two.
                        // Nothing moves when that page is past the last page.
                        if (index % 2 != 0)
                        {
                            horizontalScrollView.incrementPageIndex();
                            index = horizontalScrollView.incrementPageIndex();
                            currentPageIndex += 2;
                        }
                        else
                        {
                            index = horizontalScrollView.incrementPageIndex();
                            currentPageIndex++;
                        }
                        horizontalScrollView.setSelectedDoublePage(
                                horizontalScrollView.getNextPage()[0],
                                horizontalScrollView.getNextPage()[1], index);
                        horizontalScrollView.setFocusToPageOnScrollFinished(true);
                    }
                    if (index % 2 == 0)
                    {
                        posX = (int) (((index / 2)) * widthOfPageInPx);
                    }
                    else
                    {
                        posX = (int) (((index / 2) + 1) * widthOfPageInPx);
                    }
                    break;
                // NONE keeps the index and adds 20 px when enlarged, matching the 20 px the
                // enlarged frame gained.
                case NONE:
                    // check whether image is zoomed
                    total = 0;
                    if (isEnlarged)
                    {
                        total = 20;
                    }

                    if (index % 2 == 0)
                    {
                        posX = (int) (((index / 2)) * widthOfPageInPx) + total;
                    }
                    else
                    {
                        posX = (int) (((index / 2) + 1)
                                * widthOfPageInPx) + total;
                    }

                    break;
            }// end switch
            // The last page is right-aligned. For example, 6010 − 1280 gives 4730.
            if (index == issue.getNumberOfPages() - 1)
            {
                posX = (int) (scrollViewWidth - display.getWidth());
            }

            // Re-aligning while enlarged returns to the scroll position saved when the view was
            // enlarged.
            if (isEnlarged)
            {
                if (scrollDirection == ScrollDirection.NONE)
                {
                    posX = lastPosX;
                }
            }
            // The data source records whether the new index is a left or right page before the
            // strip scrolls.
            horizontalScrollView.getData().setLeftRightFlag(index);
            horizontalScrollView.mySmoothScrollTo(posX, 0);

            // The slot strip is looked up again by id. The old selection is cleared before
            // imageZoomView is pointed at the new slot's first child.
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.scroll_view);

            FrameLayout frameLayout;
            if (index % 2 == 0)
            {
                frameLayout = (FrameLayout) linearLayout
                        .getChildAt(index / 2);
            }
            else
            {
                frameLayout = (FrameLayout) linearLayout
                        .getChildAt((index / 2) + 1);
            }
            imageZoomView.setSelected(false);
            imageZoomView = (ImageZoomView) frameLayout.getChildAt(0);
        }
        else
        {
            // Portrait gives every page an equal share of the strip width, for example 8000 px /
            // 10 pages = 800 px each.
            pagesCount = issue.getNumberOfPages();
            widthOfPageInPx = scrollViewWidth / pagesCount;
            switch (scrollDirection)
            {
                case PREVIOUS_PAGE:
                    // Steps back one page only when a previous page exists. The spread selection
                    // changes only when landing on an even (right) index while the left page was
                    // selected, that is, when crossing into the previous slot.
                    if (horizontalScrollView.getPreviousPage()[1] != null)
                    {
                        index = horizontalScrollView.decrementPageIndex();
                        currentPageIndex--;
                        if (index % 2 == 0 && horizontalScrollView.getData()
                                .getPageSelected() == PageSelected.LEFT_PAGE)
                        {
                            horizontalScrollView.setSelectedDoublePage(
                                    horizontalScrollView.getPreviousPage()[0],
                                    horizontalScrollView.getPreviousPage()[1], index);
                            horizontalScrollView.setFocusToPageOnScrollFinished(true);
                        }
                    }
                    break;
                case NEXT_PAGE:
                    // Steps forward one page unless already on the last page. The spread selection
                    // changes only when landing on an odd (left) index while the right page was
                    // selected, that is, when crossing into the next slot.
                    if (index + 1 < issue.getNumberOfPages())
                    {
                        index = horizontalScrollView.incrementPageIndex();
                        currentPageIndex++;
                        if (index % 2 != 0 && horizontalScrollView.getData()
                                .getPageSelected() == PageSelected.RIGHT_PAGE)
                        {
                            horizontalScrollView.setSelectedDoublePage(
                                    horizontalScrollView.getNextPage()[0],
                                    horizontalScrollView.getNextPage()[1], index);
                            horizontalScrollView.setFocusToPageOnScrollFinished(true);
                        }
                    }
                    break;
            }

            horizontalScrollView.getData().setLeftRightFlag(index);
            // Starts 20 px before the page and is clamped at 0. For example, index 3 at 800 px
            // gives 2380, and index 0 gives −20, clamped to 0.
            posX = (int) (index * widthOfPageInPx) - 20;
            if (posX < 0)
            {
                posX = 0;
            }

            // the last page is aligned to the right end of the scroll view
            if (index == issue.getNumberOfPages() - 1)
            {
                posX = (int) (scrollViewWidth - display.getWidth());
            }

            // Re-aligning while enlarged returns to the position saved at enlargement.
            if (isEnlarged)
            {
                if (scrollDirection == ScrollDirection.NONE)
                {
                    posX = lastPosX;
                }
            }
            // After moving away from an enlarged page, 2 px per page index are added. For example,
            // index 5 shifts by 10 px.
            if (previouslyEnlarged)
            {
                switch (scrollDirection)
                {
                    case NEXT_PAGE:
                        posX += index * 2;
                        break;
                    case PREVIOUS_PAGE:
                        posX += index * 2;
                        break;
                }
            }
            horizontalScrollView.mySmoothScrollTo(posX, 0);

            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.scroll_view);

            FrameLayout frameLayout;
            if (index % 2 == 0)
            {
                frameLayout = (FrameLayout) linearLayout
                        .getChildAt(index / 2);
            }
            else
            {
                frameLayout = (FrameLayout) linearLayout
                        .getChildAt((index / 2) + 1);
            }
            imageZoomView.setSelected(false);
            imageZoomView = (ImageZoomView) frameLayout.getChildAt(0);

        }

        // Highlights the view that every branch above has just selected.
        imageZoomView.setSelected(true);

        // MAKE previous page NOT selected
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.scroll_view);
        // oldPageIndex is mapped to its slot like index above. getChildAt yields null when it is
        // out of range, which the null check covers.
        final FrameLayout oldFrameLayout = (FrameLayout) linearLayout
                .getChildAt(oldPageIndex % 2 == 0 ? oldPageIndex / 2 : oldPageIndex / 2 + 1);
        // oldPageIndex maps to a slot with the same rule as the new index, so its view can be
        // un-highlighted.
        ImageZoomView oldImageZoomView = null;

        if (oldFrameLayout != null)
        {
            oldImageZoomView = (ImageZoomView) oldFrameLayout
                    .getChildAt(0);
        }

        // Skipped when the move stayed within the same slot, so the new highlight is not cleared.
        if (oldImageZoomView != null && oldImageZoomView != imageZoomView)
        {
            oldImageZoomView.setSelected(false);
        }

        // Zoom controls are only redistributed when the page index actually changed.
        if (index != oldPageIndex)
        {
            setImageViewsAsZoomView(index, scrollDirection);
        }

        updateButtonVisibilty(isEnlarged);

    }

    /**
     * Jumps straight to a page, for example from the gallery. It expects imageZoomView to be a
     * DoubleImageZoomView. Unlike scrollPreviousNext, it always reselects the spread and reassigns
     * zoom controls with NONE.
     */
    @Override
    public void scrollToPage(final int index, final IPage newPage)
    {
        super.scrollToPage(index, newPage);
        if (horizontalScrollView != null)
        {
            horizontalScrollView.getImageZoomeView();
            Log.d(TAG, "imageZoomView:" + imageZoomView + "page:" + newPage);
            // If the target page is already shown in the current view, the scroll view is told not
            // to move focus when the scroll finishes; otherwise it is told to.
            if (newPage.equals(((DoubleImageZoomView) imageZoomView).getLeftPage())
                    || newPage.equals(((DoubleImageZoomView) imageZoomView).getRightPage()))
            {
                horizontalScrollView.setFocusToPageOnScrollFinished(false);
            }
            else
            {
                horizontalScrollView.setFocusToPageOnScrollFinished(true);
            }

            // An even index puts the page on the right with no left page and passes index − 1. An
            // odd index puts it on the left with no right page.
            if (index % 2 == 0)
            {
                horizontalScrollView.setSelectedDoublePage(null, newPage, index - 1,
                        true);
                if (index > 0)
                {
                    horizontalScrollView.setPageIndex(index);
                }
                else
                {
                    horizontalScrollView.setPageIndex(index);
                }
            }
            else
            {
                horizontalScrollView.setSelectedDoublePage(newPage, null, index, false);
                horizontalScrollView.setPageIndex(index);
            }
            // Same slot math as scrollPreviousNext, without the enlarged-state adjustments.
            final float scrollViewWidth = horizontalScrollView.getLinearLayout().getMeasuredWidth();
            float pagesCount;
            float widthOfPageInPx;
            int posX;
            if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            {
                pagesCount = issue.getNumberOfPages() / 2;
                final float removePixelOffset = 10;
                widthOfPageInPx = (scrollViewWidth - removePixelOffset)
                        / (1 + pagesCount);
                if (index % 2 == 0)
                {
                    posX = (int) (((index / 2)) * widthOfPageInPx);
                }
                else
                {
                    posX = (int) (((index / 2) + 1) * widthOfPageInPx);
                }
            }
            else
            {
                pagesCount = issue.getNumberOfPages();
                widthOfPageInPx = scrollViewWidth / (pagesCount);
                posX = (int) (index * widthOfPageInPx) - 20;
            }

            // Here the clamp below runs after the last-page rule, so a strip narrower than the
            // display scrolls to 0 instead of a negative position.
            if (index == issue.getNumberOfPages() - 1)
            {
                posX = (int) (scrollViewWidth - display.getWidth());
            }

            if (posX < 0)
            {
                posX = 0;
            }
            // The field is set directly to the target, rather than stepped as in
            // scrollPreviousNext.
            currentPageIndex = index;
            horizontalScrollView.getData().setLeftRightFlag(index);
            horizontalScrollView.mySmoothScrollTo(posX, 0);

            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.scroll_view);

            FrameLayout frameLayout;
            if (index % 2 == 0)
            {
                frameLayout = (FrameLayout) linearLayout
                        .getChildAt(index / 2);
            }
            else
            {
                frameLayout = (FrameLayout) linearLayout
                        .getChildAt((index / 2) + 1);

            }

            imageZoomView.setSelected(false);

            imageZoomView = (ImageZoomView) frameLayout.getChildAt(0);
            imageZoomView.setSelected(true);
            // NONE makes setImageViewsAsZoomView cover the previous, current and next slots, or
            // only the current slot at the end.
            setImageViewsAsZoomView(index, ScrollDirection.NONE);
            updateButtonVisibilty(isEnlarged);
        }
    }

    /** assigns zoom controls to the selected image view and its neighbours */
    private void setImageViewsAsZoomView(final int index,
            final ScrollDirection scrollDirection)
    {
        // The loop runs i from startId to |step| and reads slot + i × step. PREVIOUS visits slots
        // +1, 0, −1 relative to the current slot. NEXT with room visits −1, 0, +1, and at the end
        // visits the current slot twice. NONE visits −1, 0, +1, or only the current slot at the
        // end. Only i == 0 is treated as the selected view.
        int startId = -1;
        int step;

        // PREVIOUS always uses step −1. Unlike the other directions, it does not check how close
        // the slot is to the end.
        if (scrollDirection == ScrollDirection.PREVIOUS_PAGE)
        {
            step = -1;
        }
        else if (scrollDirection == ScrollDirection.NEXT_PAGE)
        {
            // Room remains while index / 2 + 1 is below the list size minus one. For example, with
            // 6 views, index 8 gives 5, which is not below 5, so the step becomes 0.
            if ((index / 2) + 1 < horizontalScrollView.mPageImageViews.size() - 1)
            {
                step = 1;
            }
            else
            {
                step = 0;
            }
        }
        else
        {
            // The same end test as NEXT. At the end, startId 0 with step 0 limits the loop to the
            // current slot alone.
            if ((index / 2) + 1 < horizontalScrollView.mPageImageViews.size() - 1)
            {
                step = 1;
                startId = -1;
            }
            else
            {
                // end
                step = 0;
                // Starting at 0 at the end keeps the loop to the single i == 0 pass.
                startId = 0;
            }
        }

        // startId can be −1, so neighbours on both sides are reached through i × step.
        for (int i = startId; i <= Math.abs(step); i++)
        {
            ImageZoomView zoomView;
            // For any index above 0, the slot is index / 2 for even indexes and index / 2 + 1 for
            // odd ones, offset by i × step.
            if (index > 0)
            {
                if (index % 2 == 0)
                {
                    zoomView = (ImageZoomView) horizontalScrollView.mPageImageViews
                            .get((index / 2) + (i * step));
                }
                else
                {
                    zoomView = (ImageZoomView) horizontalScrollView.mPageImageViews
                            .get((index / 2) + 1 + (i * step));
                }

                // setZoomControl receives true only for the selected slot (i == 0), which also
                // becomes imageZoomView.
                setZoomControl(zoomView, i == 0);

                if (i == 0)
                {
                    imageZoomView = zoomView;
                }
            }
            else
            {
                // Index 0 always uses the first view as the selected one, on every pass of the
                // loop.
                zoomView = (ImageZoomView) horizontalScrollView.mPageImageViews
                        .get(0);
                setZoomControl(zoomView, true);

            }

        }
    }

    /**
     * Even indexes are right pages and odd indexes are left pages, the same split the data source
     * records when scrolling.
     */
    private void setLeftRightFlag(final int index)
    {
        if (index % 2 == 0)
        {
            horizontalScrollView.getData().setPageSelected(PageSelected.RIGHT_PAGE);
            Log.d(TAG, "***Page Selected*** = Right Page");
        }
        else
        {
            horizontalScrollView.getData().setPageSelected(PageSelected.LEFT_PAGE);
            Log.d(TAG, "***Page Selected*** = Left Page");
        }
    }

    /**
     * Called after a free scroll ends; does nothing while a pinch is in progress. It works out the
     * fractional slot under the scroll position and picks NEXT, PREVIOUS or NONE for
     * scrollPreviousNext.
     */
    @Override
    public void snapToNearestPage()
    {
        Log.v("TailoredEpaper", "SmartphoneJPGViewer snapToNearestPage");
        if (!pinched)
        {
            final float currentPosition = horizontalScrollView.getScrollX();
            float pagesCount;
            float lengthOfPageInPx;
            float currentPage;
            // This local variable hides the field of the same name. The field is not changed here.
            int currentPageIndex;
            if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Landscape uses spread slots. The current slot is derived from the page index
                // with the same even/odd rule used elsewhere.
                pagesCount = issue.getNumberOfPages() / 2;
                lengthOfPageInPx = horizontalScrollView.getLinearLayout().getMeasuredWidth()
                        / (pagesCount + 1);
                currentPage = currentPosition / lengthOfPageInPx;
                if (horizontalScrollView.getPageIndex() % 2 == 0)
                {
                    currentPageIndex = horizontalScrollView.getPageIndex() / 2;
                }
                else
                {
                    currentPageIndex = (horizontalScrollView.getPageIndex() / 2) + 1;
                }
            }
            else
            {
                // Portrait measures in single pages, so the slot is the page index itself.
                pagesCount = issue.getNumberOfPages();
                lengthOfPageInPx = horizontalScrollView.getLinearLayout().getMeasuredWidth()
                        / pagesCount;
                currentPage = currentPosition / lengthOfPageInPx;
                currentPageIndex = horizontalScrollView.getPageIndex();
            }

            Log.i(TAG, "Current Page: " + currentPage);

            ScrollDirection scrollDirection;

            // Moves on when the scroll is more than halfway through the current slot. For example,
            // 2600 px with 1000 px slots gives 2.6 in slot 2, so the direction is NEXT.
            Boolean isBehindHalfScreen = ((currentPage - (int) currentPage) > 0.5 && (int) currentPage == currentPageIndex);

            Log.d(TAG,
                    "Current Page: " + (int) currentPage + " PageIndex: "
                            + currentPageIndex);

            float posX;
            if (isBehindHalfScreen)
            {
                Log.v("TailoredEpaper",
                        "SmartphoneJPGViewer isBehindHalfScreen");
                scrollDirection = ScrollDirection.NEXT_PAGE;
                posX = (int) (currentPage + 1) * lengthOfPageInPx;
            }
            else
            {
                posX = (int) currentPage * lengthOfPageInPx;

                Log.d(TAG,
                        "Current Page: " + (int) currentPage + " PageIndex: "
                                + currentPageIndex);

                // Moves back when the position is more than half a slot before the current one.
                // For example, 1.3 + 0.5 = 1.8 < 2 gives PREVIOUS, and the method returns at once.
                if (currentPage + 0.5 < currentPageIndex && currentPageIndex != issue.getNumberOfPages())
                {
                    scrollDirection = ScrollDirection.PREVIOUS_PAGE;
                    scrollPreviousNext(horizontalScrollView.getPageIndex(), scrollDirection);
                    return;

                }

                // All three remaining cases choose NONE, which re-aligns the current page.
                if (posX < currentPage && (int) currentPage != posX)
                {
                    scrollDirection = ScrollDirection.NONE;
                }
                else if (currentPage - (int) currentPage < 0.5)
                {
                    scrollDirection = ScrollDirection.NONE;
                }
                else
                {
                    scrollDirection = ScrollDirection.NONE;
                }
            }
            // The computed posX is not passed on; scrollPreviousNext derives its own target from
            // the page index.
            scrollPreviousNext(horizontalScrollView.getPageIndex(), scrollDirection);
        }
    }

    /**
     * Swipes are always accepted here.
     */
    @Override
    public boolean isSwipeEnabled()
    {
        return true;
    }

    /**
     * Vertical scrolling needs no handling in this viewer.
     */
    @Override
    public void onScrollVertically()
    {
    }

    /**
     * Toggles zoom on double tap, but only where doZooming accepts the tap's x.
     */
    @Override
    public void onDoubleTap(final float x, final float y)
    {

        // The tap's x decides whether zooming applies at all.
        boolean doZoom = doZooming(x);
        if (doZoom)
        {
            // At twice the initial zoom or more, the zoom resets to the initial zoom and pan, and
            // an enlarged view is shrunk. For example, with initial 1.0, a zoom of 2.5 resets.
            if (mZoomControl.getZoomState().getZoom() >= imageZoomView.initialZoomFactor * 2)
            {
                resetZoomState(mZoomControl, imageZoomView.initialZoomFactor,
                        imageZoomView.initialPanX, imageZoomView.initialPanY);
                if (isEnlarged)
                {
                    shrinkImageZoomView();
                }
            }
            else
            {
                // Landscape zooms towards the tap point across the whole spread. The point is
                // given as fractions of the scroll view's size, for example x 640 on a 1280 px
                // view gives 0.5.
                if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                {
                    mZoomControl.zoom2b(Application.getDoubleTapZoom(),
                            x / horizontalScrollView.getWidth(), y
                                    / horizontalScrollView.getHeight(),
                            PageSelected.DOUBLE_PAGE);
                }
                else
                {
                    // In portrait, the cover (index 0) and the last page use zoom2, the last page
                    // with a null side. Other pages use zoom4 with the selected side.
                    if (currentPageIndex != 0)
                    {
                        if (currentPageIndex == issue.getNumberOfPages() - 1)
                        {
                            mZoomControl.zoom2(Application.getDoubleTapZoom(),
                                    x / horizontalScrollView.getWidth(), y
                                            / horizontalScrollView.getHeight(), null);

                        }
                        else
                        {
                            mZoomControl.zoom4(Application.getDoubleTapZoom(),
                                    x / horizontalScrollView.getWidth(), y
                                            / horizontalScrollView.getHeight(),
                                    horizontalScrollView.getData().getPageSelected());
                        }
                    }
                    else
                    {
                        mZoomControl.zoom2(Application.getDoubleTapZoom(),
                                x / horizontalScrollView.getWidth(), y
                                        / horizontalScrollView.getHeight());
                    }
                }
                // Zooming in enlarges the frame if it is not enlarged yet, so the zoomed page can
                // use the freed space.
                if (!isEnlarged)
                {
                    enlargeImageZoomView();
                }
                // Observers of the zoom state are notified once, after the new zoom and any layout
                // change.
                mZoomControl.getZoomState().notifyObservers();
            }
            updateButtonVisibilty(isEnlarged);
        }
    }

    /**
     * Converts a pinch distance into a zoom factor of 20 ^ newDist, centred on the pinch point
     * given as fractions of the view's size.
     */
    @Override
    public void onZoom(final float newDist, final PointF zoomCenter,
            final View v)
    {
        // Landscape only zooms where doZooming accepts the centre's x. Portrait always zooms and
        // tells zoom3 which page side is selected.
        if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        {
            boolean doZoom = doZooming(zoomCenter.x);
            if (doZoom)
            {
                // For example, newDist 0 gives a factor of 1, so there is no change. newDist 0.1
                // gives about 1.35.
                mZoomControl.zoom((float) Math.pow(20, newDist), zoomCenter.x
                        / v.getWidth(), zoomCenter.y / v.getHeight());
            }
        }
        else
        {
            mZoomControl.zoom3((float) Math.pow(20, newDist), zoomCenter.x
                    / v.getWidth(), zoomCenter.y / v.getHeight(),
                    horizontalScrollView.getData().getPageSelected());
        }
    }

    /**
     * Nothing is done when an issue download completes.
     */
    @Override
    public void issueDownloaded(IIssue issue)
    {

    }
}
