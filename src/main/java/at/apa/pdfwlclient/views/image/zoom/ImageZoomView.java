/*
 * Displays one page bitmap inside an ImageView, cropping and scaling it by hand in onDraw from a
 * ZoomState's pan and zoom, and stamps add-on icons onto that bitmap before showing it. setImage
 * picks the blocks that need icons, paints them through paintOverlayIconsOnBitmap and
 * paintOverlays, keeps the result behind a weak reference and refreshes the AspectQuotient, which
 * onLayout also refreshes whenever bounds change. onDraw reads the ZoomState and aspect quotient
 * to build a source rectangle in bitmap space and a destination rectangle in view space. It clips
 * both at the bitmap edges and aligns the top with values kept in static fields of Application
 * shared across views. Nothing is drawn until both a live bitmap and a ZoomState are set.
 */
package at.apa.pdfwlclient.views.image.zoom;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.BaseJPGViewerActivity.ViewerType;
import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.data.comparator.BlockComparator;
import at.apa.pdfwlclient.util.BitmapHelper;
import at.apa.pdfwlclient.util.ImageDataProvider;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.Link;
import com.selvivex.epaper.model.NewsItem;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Vector;

/**
 * ImageView that draws a page bitmap according to a {@link ZoomState} and
 * paints add-on overlay icons onto the page bitmap.
 */
public class ImageZoomView extends ImageView {

	private static final String TAG = "ImageZoomView";
	/**
	 * Bitmap filtering smooths the scaling done when drawBitmap maps the source rectangle onto a
	 * destination of a different size.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Both rectangles are reused across draws; each onDraw overwrites them, and the getters hand
	 * out these same objects, not snapshots.
	 */
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	protected final AspectQuotient mAspectQuotient = new AspectQuotient();
	/**
	 * Only weakly held, so the bitmap can be reclaimed once no other strong reference remains;
	 * every use checks get() for null first.
	 */
	protected WeakReference<Bitmap> mBitmap;
	/**
	 * Without a ZoomState onDraw paints nothing.
	 */
	protected ZoomState mState;
	protected Context mContext;
	boolean isSelected;
	private IPage selectedPage;
	public boolean isFirstPage, isLastPage;
	/**
	 * For bitmaps wider than 1000 pixels onDraw uses these as the coordinate space instead of the
	 * bitmap's own size; both start at 0.
	 */
	float pageWidth = 0, pageHeight = 0;
	public  boolean doublePageStyle = false;
    public int maxTop = 0;
    public int maxBottom = 0;
    /**
     * onDraw compares the current zoom with this by exact float equality to decide when to pin the
     * top edge.
     */
    public float initialZoomFactor = 0;
    public float initialPanX = 0, initialPanY = 0;

    public boolean isSelected() {
		return isSelected;
	}


	public ImageZoomView(Context context) {
		super(context);
		mContext = context;
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Recycles the held bitmap and drops every reference so later draws skip it; the recycled
	 * bitmap must not be drawn anywhere afterwards.
	 */
	public void releaseImageView() {
		if (mBitmap != null && mBitmap.get() != null)
			mBitmap.get().recycle();
		mBitmap = null;
		this.setImageBitmap(null);
	}

	public Rect getmRectSrc() {
		return mRectSrc;
	}

	public Rect getmRectDst() {
		return mRectDst;
	}

	public IPage getSelectedPage() {
		return selectedPage;
	}

	public void setSelectedPage(IPage selectedPage) {
		this.selectedPage = selectedPage;
	}

	public float getPageWidth() {
		return pageWidth;
	}

	public float getPageHeight() {
		return pageHeight;
	}

	/**
	 * Collects the blocks that get icons: for each news item with add-ons, its last block after
	 * sorting with BlockComparator, then every page block carrying add-ons of its own. The sort
	 * reorders the vector getBlocksOfNewsItem returns, and news items without blocks contribute
	 * nothing.
	 */
	protected Vector<Block> getBlocksWithPaintableOverlayIcons(IPage p) {

		Vector<Block> blocksWithPaintableOverlayIcons = new Vector<Block>();

		Vector<NewsItem> newsItems = p.getNewsItems();

		if (newsItems != null && newsItems.size() > 0) {

			for (NewsItem n : newsItems) {

				if (n.getAddOns() != null && n.getAddOns().size() > 0) {
					Vector<Block> blocks = n.getBlocksOfNewsItem();
					if (blocks.size() > 0) {
						Comparator comp = new BlockComparator();
						Collections.sort(blocks, comp);
						blocksWithPaintableOverlayIcons
								.add(blocks.lastElement());
					}

				}

			}

		}

		Vector<Block> blocks = p.getBlocks();

		if (blocks != null && blocks.size() > 0) {

			for (Block b : blocks) {

				if (b.getAddOns() != null && b.getAddOns().size() > 0)
					blocksWithPaintableOverlayIcons.add(b);

			}

		}
		return blocksWithPaintableOverlayIcons;

	}

	/**
	 * Paints icons when the selected page has blocks needing them and swaps the weak reference to
	 * the painted bitmap, which is a copy when the input was immutable. A null bitmap clears the
	 * image and leaves the aspect quotient untouched.
	 */
	public void setImage(Bitmap bitmap) {
		mBitmap = new WeakReference<Bitmap>(bitmap);
		if (mBitmap.get() != null) {
			if (selectedPage != null) {
				Vector<Block> blocksWithPaintableOverlayIcons = getBlocksWithPaintableOverlayIcons(selectedPage);
				if (blocksWithPaintableOverlayIcons.size() > 0) {
					bitmap = paintOverlayIconsOnBitmap(bitmap, selectedPage,
							blocksWithPaintableOverlayIcons, false);
					mBitmap = new WeakReference<Bitmap>(bitmap);
				}
			}
			setImageBitmap(bitmap);
			invalidate();
			// Uses the size of the bitmap actually shown, read through the possibly replaced
			// reference.
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(),
					mBitmap.get().getWidth(), mBitmap.get().getHeight());
            Log.i(TAG,"getWidth: "+getWidth()+"getHeight: "+getHeight());
			mAspectQuotient.notifyObservers();
		} else {
			setImageBitmap(null);
		}
	}

	public Bitmap getBitmap() {
		return mBitmap != null ? mBitmap.get() : null;
	}

	/**
	 * The view keeps the object, not a copy, so later changes to it appear only after another
	 * invalidate, such as the one update triggers.
	 */
	public void setZoomState(ZoomState state) {
		mState = state;
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A reclaimed bitmap or a missing ZoomState ends the draw without painting anything.
		if (mBitmap != null && mBitmap.get() != null && mState != null) {

			final float aspectQuotient = mAspectQuotient.get();

			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			final int viewWidth = getWidth();
			final int viewHeight = getHeight();
			int bitmapWidth;
			int bitmapHeight;
			// Wider bitmaps are positioned in page coordinates from pageWidth and pageHeight;
			// narrower ones use their own pixel size.
			if (mBitmap.get().getWidth() > 1000) {
				bitmapWidth = (int) pageWidth;
				bitmapHeight = (int) pageHeight;
			} else if (mBitmap.get().getWidth() > 2000) {
				bitmapWidth = (int) pageWidth;
				bitmapHeight = (int) pageHeight;
			} else {
				bitmapWidth = mBitmap.get().getWidth();
				bitmapHeight = mBitmap.get().getHeight();
			}
			final float panX = mState.getPanX();
			final float panY = mState.getPanY();
			// Multiplying by view size over bitmap size turns the state's zoom into view pixels
			// per bitmap pixel: a state zoom of 1 with a 500-pixel-wide view and a 1000-pixel-wide
			// bitmap gives zoomX 0.5.
			final float zoomX = mState.getZoomX(aspectQuotient) * viewWidth
					/ bitmapWidth;
			final float zoomY = mState.getZoomY(aspectQuotient) * viewHeight
					/ bitmapHeight;
			Log.d(TAG, "### Pan X: " + panX + "Pan Y: " + panY + "Zoom: "
					+ mState.getZoom() + "Pagenumber " + pageHeight);

			// Setup source and destination rectangles
			float tempTop = panY * bitmapHeight - viewHeight / (2 * zoomY);
			mRectSrc.top = (int) (tempTop);

			// Pan is the window center as a fraction of the bitmap, and the window spans view size
			// divided by zoom: panX 0.5, bitmap width 1000, view width 500 and zoomX 1 give left
			// 250 and right 750. The unrounded floats are kept for the clipping below.
			float tempLeft = panX * bitmapWidth - viewWidth / (2 * zoomX);
			mRectSrc.left = (int) (tempLeft);
			float tempBottom = tempTop + viewHeight / zoomY;
			mRectSrc.bottom = (int) (tempBottom);
			float tempRight = tempLeft + viewWidth / zoomX;
			mRectSrc.right = (int) (tempRight);
			// Landscape spans the destination over the full view width; portrait with
			// doublePageStyle on an inner page stretches it to twice the display width.
			if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				mRectDst.left = 0;
				mRectDst.left = 0;
				mRectDst.top = getTop();
				mRectDst.right = getWidth();
				mRectDst.bottom = getBottom();
				if (Application.getViewerType().equals(
						ViewerType.SMARTPHONE_VIEWER)) {
					if (isFirstPage) {
						mRectDst.left += 0;
						mRectDst.right += 0;
					}
				}
			} else {
				mRectDst.left = 0;
				mRectDst.top = getTop();
				if (doublePageStyle
						&& (!isFirstPage && !isLastPage)) {
					mRectDst.right = display.getWidth() * 2;
				} else {
					if (Application.getViewerType().equals(ViewerType.TABLET_VIEWER)) {
						if (isFirstPage || isLastPage) {
							mRectDst.right = getWidth();
						} else {
							mRectDst.right = getWidth() ;
						}
					} else {

						if (isFirstPage) {
							mRectDst.right = getWidth() ;
						} else {
							mRectDst.right = getWidth();
						}
					}
				}
				mRectDst.bottom = getBottom();
				if (Application.getViewerType().equals(
						ViewerType.SMARTPHONE_VIEWER)) {
					if (isFirstPage) {
						mRectDst.left += 0;
						mRectDst.right += 0;
					}
				}
				if (isLastPage) {
                }
			}
			// Where the window runs past a bitmap edge the source is clamped and the destination
			// edge moves inward by the overshoot times zoom, keeping the scale: tempLeft -100 at
			// zoomX 2 moves the destination's left edge right by 200 pixels.
			if (tempLeft < 0) {
				mRectDst.left += -tempLeft * zoomX;
				mRectSrc.left = 0;
			}
			if (tempRight > bitmapWidth) {
				mRectDst.right -= (tempRight - bitmapWidth) * zoomX;
				mRectSrc.right = bitmapWidth;
			}
			if (tempTop < 0) {
				mRectDst.top += -tempTop * zoomY;
				mRectSrc.top = 0;
			}
			if (tempBottom > bitmapHeight) {
				mRectDst.bottom -= (tempBottom - bitmapHeight) * zoomY;
				mRectSrc.bottom = bitmapHeight;

			}
			Log.i("imagezoomview", "####hallo####");

			// The first draw that finds the shared top at 0 records this destination's top and
			// bottom in Application, where every instance reads them.
			if (Application.maxImageViewTop == 0) {
                Application.maxImageViewBottom = mRectDst.bottom;
                Application.maxImageViewTop = mRectDst.top;
			}
            else {
                // At the initial zoom the top is pinned to the recorded value and the bottom
                // shifted by the same amount so the height is kept: recorded top 40 and current
                // top 60 give diffTop -20, top 40 and a bottom 20 pixels higher.
                if (mState.getZoom() == this.initialZoomFactor && Application.maxImageViewTop != 0) {

                    int diffTop = 0;

                    if (mRectDst.top != Application.maxImageViewTop) {
                        diffTop = Application.maxImageViewTop - mRectDst.top;
                        mRectDst.top = Application.maxImageViewTop;
                    }
                    mRectDst.bottom += diffTop;

                }
            }

			canvas.drawBitmap(mBitmap.get(), mRectSrc, mRectDst, mPaint);
		}
	}

	/**
	 * Recomputes the aspect quotient from the new bounds on each layout while a live bitmap is
	 * held; every branch passes the same width, height and bitmap size.
	 */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mBitmap != null && mBitmap.get() != null) {
			if (isFirstPage) {

				if (Application.getViewerType().equals(
						ViewerType.SMARTPHONE_VIEWER)) {
					mAspectQuotient.updateAspectQuotient(right - left + 0,
							bottom - top, mBitmap.get().getWidth(), mBitmap
							.get().getHeight());
				} else {

					mAspectQuotient.updateAspectQuotient(right - left, bottom
							- top, mBitmap.get().getWidth(), mBitmap.get()
							.getHeight());

				}

			} else {
				mAspectQuotient.updateAspectQuotient(right - left, bottom
						- top, mBitmap.get().getWidth(), mBitmap.get()
						.getHeight());
			}
			mAspectQuotient.notifyObservers();
		}
	}

	/**
	 * Paints onto the given bitmap when mutable, else onto a mutable copy, and returns whichever
	 * was painted, so callers must use the return value. With isRightPage each icon's x moves
	 * right by the page width.
	 */
	protected Bitmap paintOverlayIconsOnBitmap(Bitmap bitmap, IPage page,
			Vector<Block> blocksWithPaintableOverlayIcons, boolean isRightPage) {

		Bitmap mutableBitmap;

		// Canvas needs a mutable bitmap, so an immutable one is copied first, and the copy is
		// the one painted and returned.
		if (!bitmap.isMutable()) {
			mutableBitmap = bitmap.copy(
					bitmap.getConfig(), true);
		} else {

			mutableBitmap = bitmap;
		}
		int offset = 0;
		if (isRightPage)
			offset = (int) page.getWidth();

		if (blocksWithPaintableOverlayIcons.size() > 0) {

			Canvas c = new Canvas(mutableBitmap);

			paintOverlays(c, blocksWithPaintableOverlayIcons, offset);

		}

		return mutableBitmap;
	}

	/**
	 * Returns null when there are no blocks.
	 */
	protected Bitmap paintOverlayIconsOnBitmap(IPage page,
			Vector<Block> blocksWithPaintableOverlayIcons) {

		// Loads the high-resolution page from the filesystem and paints on it directly when
		// mutable; otherwise it paints on a copy and recycles the loaded original. offset stays 0
		// here.
		int offset = 0;

		Bitmap bitmapWithOverlays = null;

		if (blocksWithPaintableOverlayIcons.size() > 0) {
			Bitmap orig = ImageDataProvider
					.fetchHighresBitmapFromFilesystem(page);

			Bitmap bitmap;

			if (orig.isMutable()) {
				bitmap = orig;
			} else {
				bitmap = orig.copy(orig.getConfig(), true);
			}

			// only recycle the original when a copy is drawn on
			if (bitmap != orig)
				orig.recycle();
			orig = null;

			Canvas c = new Canvas(bitmap);

			paintOverlays(c, blocksWithPaintableOverlayIcons, offset);

			if (bitmap != null)
				bitmapWithOverlays = bitmap;

		}

		return bitmapWithOverlays;

	}

	/**
	 * Handles three cases per block: a first add-on of type video or slideshow centers one icon in
	 * the block; a link-like block type with add-ons puts one icon at a corner; a block without
	 * own add-ons but with a news item gets up to one icon per add-on kind along its bottom edge.
	 * offset is added to every x.
	 */
	protected void paintOverlays(Canvas c,
			Vector<Block> blocksWithPaintableOverlayIcons, int offset) {

		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		Resources res = getResources();
		Bitmap icon = null;

		for (Block b : blocksWithPaintableOverlayIcons) {

			Log.v(TAG, "####type:" + b.getType() + "####");

			int iconRes = -1;
			Boolean paint = true;
			float x = 0.0f, y = 0.0f;

			if (b.getAddOns() != null && b.getAddOns().size() > 0) {

				if (b.getAddOns().get(0).getType().equalsIgnoreCase("video")
						|| b.getAddOns().get(0).getType()
								.equalsIgnoreCase("slideshow")) {

					if (b.getAddOns().get(0).getType()
							.equalsIgnoreCase("video")) {
						iconRes = R.drawable.overlay_play_extern;
						if (b.getAddOns().get(0).isOffline())
							iconRes = R.drawable.overlay_play;
					} else if (b.getAddOns().get(0).getType()
							.equalsIgnoreCase("slideshow")) {
						iconRes = R.drawable.overlay_slide_extern;
						if (b.getAddOns().get(0).isOffline())
							iconRes = R.drawable.overlay_slide;
					} else
						paint = false;

					if (paint) {

						icon = BitmapHelper.getIcon(iconRes, (float) 1.0,
								(float) 1.0, (float) 2.0, res);

						// Centering example: a block from (100,200) to (300,400) with a 40x40 icon
						// gives x = 100 + 100 - 20 = 180 and y = 200 + 100 - 20 = 280, before
						// offset.
						int blockHeight = b.getBottomRightPosition().y
								- b.getTopLeftPosition().y;
						int blockWidth = b.getBottomRightPosition().x
								- b.getTopLeftPosition().x;

						y = b.getTopLeftPosition().y + (blockHeight / 2)
								- (icon.getHeight() / 2);
						x = b.getTopLeftPosition().x + offset
								+ (blockWidth / 2) - (icon.getWidth() / 2);
					}

				} else if (b.getType().equalsIgnoreCase("FSLINK")
						|| b.getType().equalsIgnoreCase("LINK")
						|| b.getType().equalsIgnoreCase("WEBLINK")
						|| b.getType().equalsIgnoreCase("AD")) {
					// The first add-on's offline flag picks the fallback icon, which is only used
					// when the block has no Link.
					if (b.getAddOns().get(0).isOffline())
						iconRes = R.drawable.overlay_mehr;
					else
						iconRes = R.drawable.overlay_mehr_extern;

	
					Link link = b.getLink();

					if (link != null) {
						
						// With a Link the icon comes from the epaper handler by link type and goes
						// in the corner the link names; corners 1 to 3 subtract the icon size so
						// it stays inside the block.
						icon = Application.getEpaperHandler().getIcon(link.getTyp(), 1, 1, 1.0F);
						
						

						Point tl = b.getTopLeftPosition();
						Point br = b.getBottomRightPosition();

						// Corner: 0 top left, 1 top right, 2 bottom right,
						// 3 bottom left; aligned by icon size

						switch (link.getCorner()) {
						case 0:
							x = tl.x;
							y = tl.y;
							break;
						case 1:
							x = br.x - icon.getWidth();
							y = tl.y;
							break;
						case 2:
							x = br.x - icon.getWidth();
							y = br.y - icon.getHeight();
							break;
						case 3:
							x = tl.x;
							y = br.y - icon.getHeight();
							break;
						default:
							break;
						}

						x += offset;

					} else {
						
						
						icon = BitmapHelper.getIcon(iconRes, (float) 1,
								(float) 1, (float) 1, res);
						// Without a Link the icon sits flush in the block's bottom-right corner.
						x = b.getBottomRightPosition().x + offset
								- icon.getWidth();
						y = b.getBottomRightPosition().y - icon.getHeight();

					}

				} else
					paint = false;

			} else {
				// Blocks reaching here have no add-ons of their own; their news item's add-on
				// icons are drawn immediately inside the loop.
				if (b.getAssignedNewsItem() != null) {

					Vector<AddOn> addons = b.getAssignedNewsItem().getAddOns();

					Boolean isVideo = false;
					Boolean isGallery = false;
					Boolean isMore = false;

					int iconNumber = 1;

					// The flags let only the first video, the first slideshow and the first
					// link-type add-on draw, so at most three icons appear, and iconNumber counts
					// only icons actually drawn.
					for (AddOn a : addons) {

						paint = true;

						if (a.getType().equalsIgnoreCase("video") && !isVideo) {

							if (a.isOffline())
								iconRes = R.drawable.overlay_play;
							else
								iconRes = R.drawable.overlay_play_extern;

							isVideo = true;
						} else if (a.getType().equalsIgnoreCase("slideshow")
								&& !isGallery) {
							if (a.isOffline())
								iconRes = R.drawable.overlay_slide;
							else
								iconRes = R.drawable.overlay_slide_extern;

							isGallery = true;
						} else if ((a.getType().equalsIgnoreCase("fslink")
								|| a.getType().equalsIgnoreCase("link")
								|| a.getType().equalsIgnoreCase("weblink"))
								&& !isMore) {
							if (a.isOffline())
								iconRes = R.drawable.overlay_mehr;
							else
								iconRes = R.drawable.overlay_mehr_extern;

							isMore = true;

						} else
							paint = false;

						if (paint) {

							
							icon = BitmapHelper.getIcon(iconRes, (float) 1,
									(float) 1, (float) 0.5, res);
							
							icon = BitmapHelper.adjustOpacity(icon,
									Application.getOverlayIconsOpacity());

							//check for moving the icons to left corner in TITLE Blocks
							if (Application.getTitleAddonIconPos().equals("below_left")  && b.getType().equals("TITLE"))
							{
								// The below_left setting on TITLE blocks lines icons up under the
								// block from its left edge rightwards: left x 100 and a 40-pixel
								// icon give 100, 140, 180.
								int blockHeight = b.getBottomRightPosition().y
										- b.getTopLeftPosition().y;
								x = (b.getTopLeftPosition().x + offset + icon.getWidth() * iconNumber)  - icon.getWidth();
								y = b.getTopLeftPosition().y + blockHeight;			
								
							}
							else
							{
								// Otherwise icons run leftwards from the bottom-right corner:
								// right x 500 and a 40-pixel icon give 460, then 420.
								x = b.getBottomRightPosition().x + offset
										- icon.getWidth() * iconNumber;
								y = b.getBottomRightPosition().y - icon.getHeight();
								
							}
							
							c.drawBitmap(icon, x, y, p);

							iconNumber++;

							// Recycled and nulled after each draw so the shared draw after the
							// branches does not paint it again.
							icon.recycle();
							icon = null;

						}
					}
				}
			}

			// Draws the single icon chosen by the add-on branches; icon is reset each pass so
			// nothing carries into the next block.
			if (icon != null) {

				c.drawBitmap(icon, x, y, p);
				icon.recycle();

			}
			icon = null;
		}
	}

	/**
	 * Only records the flag; the ImageView implementation is not called, so the view's built-in
	 * selected state stays as it was.
	 */
	@Override
	public void setSelected(boolean b) {
		isSelected = b;

	}

	/**
	 * Matches the Observer callback: any notification just schedules a redraw, and both arguments
	 * are ignored.
	 */
	public void update(Observable observable, Object data) {
		invalidate();

	}

	public ZoomState getZoomState() {

		return mState;

	}

	public float getInitialZoomFactor() {
		return initialZoomFactor;
	}

	/**
	 * Clears the image and background before detaching so the view stops referencing their
	 * bitmaps.
	 */
	@Override
	protected void onDetachedFromWindow() {
		this.setImageDrawable(null);
		this.setBackgroundDrawable(null);
		super.onDetachedFromWindow();
	}
}
