package at.apa.pdfwlclient.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.views.image.zoom.AspectQuotient;
import at.apa.pdfwlclient.views.image.zoom.DoubleImageZoomView;
import at.apa.pdfwlclient.views.image.zoom.ImageZoomView;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Custom HorizontalScrollView that holds DoubleImageZoomViews, laid out as double pages for tablets.
 */
public class TabletHorizontalScrollView extends BaseHorizontalScrollView {

	public TabletHorizontalScrollView(Activity context) {
		super(context);
		// Kept as an Activity so that isFinishing() can be checked while views are built.
		mContext = context;
	}
	
	public TabletHorizontalScrollView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Adds a DoubleImageZoomView (together with a hidden ProgressBar) for the pages of the issue to a LinearLayout.
	 * 
	 * @return The filled LinearLayout
	 */
	public LinearLayout addImageViews() {
		// This field is read by the add helper methods. The local variable declared below shadows
		// it within this method.
		display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		mPageImageViews = new LinkedList<ImageView>();
		
		mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setId(R.id.scroll_view);
	
		// Page counts of all sub issues are added before any view is built.
		for (ISubIssue subIssue : mData.issue.getSubIssues()) { 
			mData.addNumberOfPages(subIssue.getPages().size());
		}
		
		int counter = 0;
		int subIssueCounter = 0;
		
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// create image views for the pages of each sub issue
		for (ISubIssue subIssue : mData.issue.getSubIssues()) {
			
			int _numberOfPages = subIssue.getPages().size();
						
			for (int i = 0; i < _numberOfPages; i++) {
				
				FrameLayout viewer_item = null;
				
				// the activity may be finished during the creation process
				// when activity still alive -> add pageImageViews in list
				// when activity finished -> the method can be left
				
				if (mContext.isFinishing()) {
					// A finishing activity ends the build early, and the caller receives a partly
					// filled layout.
					return mLinearLayout;
				}
				
				viewer_item = new FrameLayout(mContext);
				
				IPage _page = subIssue.getPages().get(i);
				
				float _pageWidth = subIssue.getPages().get(i).getWidth();
				float _pageHeight = subIssue.getPages().get(i).getHeight();

				DoubleImageZoomView _imageView;
				if (counter == 0) {
					/*
					 * first page of the issue, shown as single right page
					 */
					_imageView = new DoubleImageZoomView(mContext);
					_imageView.doublePageStyle = false;
					_imageView.isFirstPage = true;
					
					_imageView.setLeftPage(null);
					_imageView.setRightPage(_page);

					
					getData().setLeftRightFlag(0);
					
					// In landscape, the cover is drawn as a spread with an empty left half, so it
					// sits on the right.
					if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
						
						_imageView.setDoublePageImage(null, _page);
						
					} else {
						
						_imageView.setPageImage(_page);
						
					}
					
					_imageView.setTag(i);
					mPageImageViews.add(_imageView);
					mVisibleImageZoomView = _imageView;
					
					// The initial selection is the cover as a right page, with no left page, at
					// index 0.
					mData.setSelectedDoublePage(null, _page, 0);
					
					ProgressBar _progressBar = new ProgressBar(mContext);
					_progressBar.setVisibility(View.INVISIBLE);

					if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {

				        // The cover gets no padding and exactly one display width.
				        viewer_item.addView(_imageView, display.getWidth(), FrameLayout.LayoutParams.MATCH_PARENT);

				        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100,  Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
						viewer_item.addView(_progressBar, layoutParams);
				        viewer_item.setPadding(0, 0, 0, 0);
				        
					} else {
						
				        viewer_item.addView(_imageView, display.getWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
						
				        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100,  Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
						viewer_item.addView(_progressBar, layoutParams);
				        viewer_item.setPadding(0, 0, 0, 0);
						
					}
				        
			        mLinearLayout.addView(viewer_item, display.getWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
			        
				} else {
					
					
					/*
					 * Double page - this is the layout used in the device for reading.
					 * 
					 * Rules:
					 * - 1st page is the single page (right page), so its left page is empty
					 * - every page at an odd position is the left page and the page that follows is the right page
					 * - if there is no following page, only the left page is filled
					 */
					
					_imageView = new DoubleImageZoomView(mContext);
					_imageView.doublePageStyle = true;
					
					// Only odd positions within a sub issue create a view. The even page that
					// follows is shown as that view's right page, so it gets no view of its own.
					if ((i % 2) > 0) {		// odd positions hold the left page (2 and 3 together etc.)
					
						_imageView.setLeftPage(_page);
						
						IPage _rightPage = null;
						
						if (i < (_numberOfPages-1)) {	// the last page has no right neighbour
						
							_rightPage = subIssue.getPages().get(i + 1);
							_imageView.setRightPage(_rightPage);
	
							// Spread height: the narrower page's height is scaled by the width
							// ratio, and the larger of that and the other page's height is kept.
							// For example, a left page of 1000x1400 beside a right page of 500x800
							// gives a quotient of 2, a scaled height of 1600, and a result of
							// 1000x1600.
							if (_page.getWidth() > _rightPage.getWidth()) {
								
								float _widthQuotient = (_page.getWidth()) / (_rightPage.getWidth());
								
								_pageHeight = _rightPage.getHeight() * _widthQuotient;
								_pageHeight = (_page.getHeight() > _pageHeight) ? _page.getHeight() : _pageHeight;
								
							} else if (_page.getWidth() < _rightPage.getWidth()) {
								
								// The right page is wider, so its width becomes the spread width,
								// and the left page's height is scaled up to match it.
								_pageWidth = _rightPage.getWidth();
								float _widthQuotient = (_rightPage.getWidth()) / (_page.getWidth());
								
								_pageHeight = _page.getHeight() * _widthQuotient;
								_pageHeight = (_rightPage.getHeight() > _pageHeight) ? _rightPage.getHeight() : _pageHeight;
								
							} else {
								
								// if widths are equal take the larger height
								
								_pageHeight = (_page.getHeight() > _rightPage.getHeight()) ? _page.getHeight() : _rightPage.getHeight();
								
							}
							
						} 
	
						mPageImageViews.add(_imageView);
					
						ProgressBar _progressBar = new ProgressBar(mContext);
						_progressBar.setVisibility(View.INVISIBLE);
						
						// mark the last page
						if (i == _numberOfPages-1) {
							_imageView.isLastPage = true;
						}
						
						if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
							
							addImageViewToLandscapeLayout(viewer_item, _progressBar, _imageView);
							
						} else {
							
							addImageViewToPortraitLayout(counter, viewer_item, _progressBar, _imageView);
							
						}
						
						// only the 2nd page gets a thumbnail right away
						if (i == 1) {
							_imageView.setDoubleThumbnailForImageView(_page, _rightPage);
						} else {
							_imageView.setImage(null);
						}
	
					}
					
				}
				
				Float[] _initialTransformationValues = calculateInitialZoomLevel(_pageWidth, _pageHeight);
								
				// The array order is fixed by calculateInitialZoomLevel: [0] is zoom, [1] is pan
				// Y, and [2] is pan X.
				_imageView.initialZoomFactor = _initialTransformationValues[0]; 
				_imageView.initialPanY = _initialTransformationValues[1]; 
				_imageView.initialPanX = _initialTransformationValues[2]; 

				counter++;
			}
			
			subIssueCounter++;
		}
		
		// The initial next view is set whenever a second view exists.
		if (mPageImageViews.size() > 1) {
			mNextImageZoomView = (DoubleImageZoomView) mPageImageViews.get(1);
		}

		return mLinearLayout;
	}

	private void addImageViewToLandscapeLayout(FrameLayout viewer_item, ProgressBar _progressBar, DoubleImageZoomView _imageView) {

		viewer_item.addView(_imageView, display.getWidth(), FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100,  Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        viewer_item.addView(_progressBar, layoutParams);
        viewer_item.setPadding(20, 0, 0, 0);
        
        // The item is 20 px wider than the image to make room for the 20 px left padding, so the
        // image keeps the full display width.
        mLinearLayout.addView(viewer_item, display.getWidth() + 20, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	private void addImageViewToPortraitLayout(int counter, FrameLayout viewer_item, ProgressBar _progressBar, DoubleImageZoomView _imageView) {
		
		/* the last page of an issue with an even number of pages is shown alone, so it only gets a single display width */
		if ((mData.issue.getNumberOfPages() % 2) == 0 && counter == (mData.issue.getNumberOfPages() - 1)) {
			viewer_item.addView(_imageView, display.getWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
	        
	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100,  Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			viewer_item.addView(_progressBar, layoutParams);
	        viewer_item.setPadding(20, 0, 0, 0);

	        mLinearLayout.addView(viewer_item, display.getWidth() + 20, FrameLayout.LayoutParams.MATCH_PARENT);
		} else {
			viewer_item.addView(_imageView, display.getWidth() * 2, FrameLayout.LayoutParams.MATCH_PARENT);
	        
	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 100,  Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			viewer_item.addView(_progressBar, layoutParams);
	        viewer_item.setPadding(20, 0, 0, 0);

	        // In portrait a spread is two display widths wide, plus the 20 px padding.
	        mLinearLayout.addView(viewer_item, display.getWidth() * 2 + 20, FrameLayout.LayoutParams.MATCH_PARENT);
		}
		
	}

	/**
	 * Iterates through the list of ImageZoomViews and checks if one of the pages associated with one
	 * of the views matches the targetPage. If yes, this view is returned.
	 * 
	 * @param targetPage to be checked
	 * @param _newImageZoomView returned if no view matches
	 * @return Either _newImageZoomView or the page specific ImageZoomView
	 */
	private DoubleImageZoomView findCurrentImageZoomView(IPage targetPage,	DoubleImageZoomView _newImageZoomView) {
		int i = 0;
		
		Iterator<ImageView> ivi = mPageImageViews.iterator();
		Log.d("CustomHorizontalScrollView", "mPageViews: " + mPageImageViews);
		
		while (ivi.hasNext()) {
			DoubleImageZoomView imageZoomView = (DoubleImageZoomView) ivi.next();
			
			if (imageZoomView != null && targetPage != null) {
				// Both the page number and the owner must match, so equal numbers belonging to
				// different owners do not select the wrong view. A null targetPage always returns
				// the fallback view.
				if (imageZoomView.getLeftPage() != null && (imageZoomView.getLeftPage().getNumber().equals(targetPage.getNumber())) && (targetPage.getOwner().equals(imageZoomView.getLeftPage().getOwner()))) {
					_newImageZoomView = imageZoomView;
					break;
				}
				else if (imageZoomView.getRightPage() != null && (imageZoomView.getRightPage().getNumber().equals(targetPage.getNumber())) && (targetPage.getOwner().equals(imageZoomView.getRightPage().getOwner()))) {
					_newImageZoomView = imageZoomView;
					break;
				}
			}
			
			i++;
		}
		return _newImageZoomView;
	}
	

	/**
	 * Determines the previous and next ImageZoomViews (if such exist) and assigns
	 * the thumbnails of the previous and next pages to them.
	 * 
	 * @param _newImageZoomView Used as anchor to determine the next and previous views from the current view
	 */
	public void setThumbnailsForPreviousNext(ImageZoomView _newImageZoomView) {
		/*
		 * 1. Determine index of previous ImageZoomView instance
		 */
		int previousImageViewIndex = mPageImageViews.lastIndexOf(_newImageZoomView) - 1;
		
		/*
		 * 2. Determine index of next ImageZoomView instance
		 */
		int nextImageViewIndex = mPageImageViews.lastIndexOf(_newImageZoomView) + 1;			
		
		// If the view is not in the list, lastIndexOf returns -1. No previous view is then set,
		// and index 0 becomes the next view.
		if (previousImageViewIndex < 0) {
			/*
			 * 3. There exists no previous page
			 */
			
		} else {
			
			/*
			 * 4. The previous ImageZoomView exists, so use it.
			 */
			mPreviousImageZoomView = (DoubleImageZoomView) mPageImageViews.get(previousImageViewIndex);

			// set thumbnail
			if (Application.getOrientation() == Configuration.ORIENTATION_PORTRAIT && previousImageViewIndex == 0) {
				((DoubleImageZoomView)mPreviousImageZoomView).setThumbnailForImageView(mData.getPreviousPage()[1]);		
			} else {
				((DoubleImageZoomView)mPreviousImageZoomView).setDoubleThumbnailForImageView(mData.getPreviousPage()[0], mData.getPreviousPage()[1]);
			}
		}

		if (nextImageViewIndex >= mPageImageViews.size() ) {
			/*
			 * 5. There exists no next page
			 */
			
		} else {
			
			/*
			 * 6. The next ImageZoomView exists, so use it.
			 */
			mNextImageZoomView = (DoubleImageZoomView) mPageImageViews.get(nextImageViewIndex);

			// set thumbnail
			if (Application.getOrientation() == Configuration.ORIENTATION_PORTRAIT && nextImageViewIndex == (mPageImageViews.size() - 1)) {
				((DoubleImageZoomView)mNextImageZoomView).setThumbnailForImageView(mData.getNextPage()[0]);		
			} else {
				((DoubleImageZoomView)mNextImageZoomView).setDoubleThumbnailForImageView(mData.getNextPage()[0], mData.getNextPage()[1]);
			}
		}
		
	}
	
	/**
	 * Prepares the ImageZoomView reflecting the selected page(s) and their corresponding neighbors.
	 * 
	 * 1. The image view holding the target page is looked up, otherwise a new, detached view is used
	 * 2. The previous, visible and next ImageZoomViews are cleared
	 * 3. The view's initial zoom factor is published and double page style is set
	 * 4. The image is applied if it is available locally, otherwise thumbnails are shown and the page is downloaded
	 * 5. The view is registered for priority download updates
	 * 6. The neighbouring ImageZoomViews get their thumbnails
	 * 
	 * @param pageIndex Index of the page, used to find the position of the view in the layout
	 * @param newsPagePDF The page to be shown in the visible image zoom view.
	 * @param direction Optional (can be null)
	 */
	public void setFocusToPage(int pageIndex, IPage newsPagePDF, ScrollDirection direction) {

		int imageViewIndex = 0;

		// The first view holds page 0 alone, and each later view holds a pair (1,2), (3,4), and so
		// on. An even index maps to pageIndex/2 and an odd index to pageIndex/2 + 1. For example,
		// pages 3 and 4 both map to view 2, and page 1 maps to view 1.
		if (pageIndex % 2 == 0) {
			imageViewIndex = pageIndex/2;
		} else {
			imageViewIndex = pageIndex/2 + 1;
		}
		
		DoubleImageZoomView _newImageZoomView = new DoubleImageZoomView(mContext); // used if no matching view is found

		_newImageZoomView = findCurrentImageZoomView(newsPagePDF, _newImageZoomView);

		/*
		 * 2. Clear the previous, visible and next image zoom views
		 */
		clearImageZoomViews(mPreviousImageZoomView, mVisibleImageZoomView, mNextImageZoomView);

		// The new view's initial zoom is published to the shared static before any image is
		// applied.
		Application.MIN_TABLET_ZOOM_LANDSCAPE_WIDTH_OPTIMIZED = _newImageZoomView.initialZoomFactor; 
		_newImageZoomView.doublePageStyle = true;

		/*
		 * 4. apply image/make download request and register targetImageZoomView for priority updates
		 */
		
		/* left and right page are selected */
		if (mData.getSelectedPage() != null &&  mData.getSelectedRightPage() != null) {
			if (mData.getSelectedPage().exists() && mData.getSelectedRightPage().exists()) {

				if (mData.getSelectedPage() != null && mData.getSelectedRightPage() != null) {
					
					_newImageZoomView.setDoublePageImage(mData.getSelectedPage(), mData.getSelectedRightPage());
					
				} else if (mData.getSelectedPage() != null) {
					
					_newImageZoomView.setPageImage(mData.getSelectedPage());
					
				} else {
					
					_newImageZoomView.setPageImage(mData.getSelectedRightPage());
					
				}
				
			} else {
				
				// Both pages are missing or incomplete, so thumbnails are shown and both pages are
				// requested at priority. The completion flags stay false until the download
				// observer updates them.
				_newImageZoomView.setDoubleThumbnailForImageView(mData.getSelectedPage(), mData.getSelectedRightPage());

				_newImageZoomView.incompleteLeftPageNumber = mData.getSelectedPage().getNumber();
				_newImageZoomView.incompleteRightPageNumber = mData.getSelectedRightPage().getNumber();
				_newImageZoomView.leftPageComplete = false;
				_newImageZoomView.rightPageComplete = false;

				makeProgressBarVisible(imageViewIndex);
				
				application.getDownloadManager().downloadPage(newsPagePDF, true);
				application.getDownloadManager().downloadPage(getSelectedRightPage(), true);
				
				/*
				 * 5. register for priority update of download progress
				 */
				application.getDownloadManager().registerPriorityObserver(_newImageZoomView); 

			}
		} else if (mData.getSelectedPage() != null) {		// only a left page is selected
			if (mData.getSelectedPage().exists()) {
				
				if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					
					_newImageZoomView.setDoublePageImage(mData.getSelectedPage(), mData.getSelectedRightPage());
					
				} else {
					
					_newImageZoomView.setPageImage(mData.getSelectedPage());
					
				}
				
			} else {

				if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					
					_newImageZoomView.setDoubleThumbnailForImageView(mData.getSelectedPage(), mData.getSelectedRightPage());
					
				} else {
					
					_newImageZoomView.setThumbnailForImageView(mData.getSelectedPage());
					
				}

				_newImageZoomView.incompleteLeftPageNumber = mData.getSelectedPage().getNumber();
				_newImageZoomView.leftPageComplete = false;
				
				// true places the landscape bar over the left half, where the lone page sits.
				makeProgressBarVisible(imageViewIndex, true);

				application.getDownloadManager().downloadPage(mData.getSelectedPage(), true);
				
					
				/*
				 * 5. register for priority update of download progress
				 */
				application.getDownloadManager().registerPriorityObserver(_newImageZoomView); 

			}
			
		} else if (mData.getSelectedRightPage() != null) {		// only a right page is selected
			if (mData.getSelectedRightPage().exists()) {
				
				if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					
					_newImageZoomView.setDoublePageImage(mData.getSelectedPage(), mData.getSelectedRightPage());
					
				} else {
					
					_newImageZoomView.setPageImage(mData.getSelectedRightPage());
					
				}
				
			} else {

				_newImageZoomView.setDoubleThumbnailForImageView(mData.getSelectedPage(), mData.getSelectedRightPage());

				_newImageZoomView.incompleteRightPageNumber = mData.getSelectedRightPage().getNumber();
				_newImageZoomView.rightPageComplete = false;
				
				makeProgressBarVisible(imageViewIndex);

				application.getDownloadManager().downloadPage(mData.getSelectedRightPage(), true);
				
				/*
				 * 5. register for priority update of download progress
				 */
				application.getDownloadManager().registerPriorityObserver(_newImageZoomView); 

			}
			
		}
		
		System.gc();
		
		_newImageZoomView.invalidate();
		// This must be set before setThumbnailsForPreviousNext, which locates the neighbours by
		// this view's position in the list.
		mVisibleImageZoomView = _newImageZoomView;

		
		/*
		 * 6. Assign thumbnails to the previous and next ImageZoomViews
		 */
		setThumbnailsForPreviousNext(_newImageZoomView);

	}

	@Override
	public int getIndexForPageNumber(String pageNumber) {

		// if no view matches, the number of views is returned
		int i = 0;
		for (ImageView imageZoomView: mPageImageViews) {
			// && binds tighter than ||, so this tests for a left match or a right match. Owners
			// are not compared, so the first view carrying the number wins.
			if (((DoubleImageZoomView) imageZoomView).getLeftPage() != null && ((DoubleImageZoomView) imageZoomView).getLeftPage().getNumber().equals(pageNumber) || (((DoubleImageZoomView) imageZoomView).getRightPage() != null && ((DoubleImageZoomView) imageZoomView).getRightPage().getNumber().equals(pageNumber))) {
				break;
			}
			i++;
		}
		// If no view matches, the number of views is returned.
		return i;
	}
	
	@Override
	protected float getPageLenghtInPx() {
		return 0f;
	}

	@Override
	protected void setFocus(int l, int t) {
		if (focusToPageOnScrollFinished) {
			focusToPageOnScrollFinished = false;
			
			IPage selectedPage = mData.getSelectedPage();
						
			// At scroll position 0 only the cover is visible, and it exists only as a right page.
			if (l == 0) {

				selectedPage = mData.getSelectedRightPage();

			} 
			
			setFocusToPage(mData.getPageIndex(), selectedPage, null);

		}
	}

	public void makeProgressBarVisible(int imageViewIndex, boolean onlyLeftPage) {

		LinearLayout linearLayout = (LinearLayout)this.getChildAt(0);
		
		FrameLayout frameLayout = (FrameLayout) linearLayout.getChildAt(imageViewIndex);  	// frame layout that contains ImageZoomView and ProgressBar

		// This offset centres a bar over one half of the image. For example, an image 2000 px wide
		// with a 100 px bar gives a margin of 450. The second bar mirrors it from the right.
		int progressBarPositionX = ((ImageZoomView) frameLayout.getChildAt(0)).getWidth() / 4 - progressBarDimension / 2;
		
		if (frameLayout.getChildAt(1) instanceof ProgressBar) {
			
			ProgressBar progressBar = (ProgressBar) frameLayout.getChildAt(1);
			
				// A portrait spread other than the last view shows one bar per page.
				if (Application.getOrientation() == Configuration.ORIENTATION_PORTRAIT && imageViewIndex != linearLayout.getChildCount()-1) {

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(progressBarDimension, progressBarDimension, Gravity.CENTER_VERTICAL + Gravity.LEFT);
					layoutParams.setMargins(progressBarPositionX, 0, 0, 0);
					progressBar.setLayoutParams(layoutParams);

					
					// This child count check adds the second bar only once, however many times the
					// method is called for the same item.
					if (frameLayout.getChildCount() <= 2) {
						ProgressBar progressBar2 = new ProgressBar(mContext);
						FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(progressBarDimension, progressBarDimension);
						layoutParams2.gravity = Gravity.CENTER_VERTICAL + Gravity.RIGHT;
						layoutParams2.setMargins(0, 0, progressBarPositionX, 0);
						progressBar2.setLayoutParams(layoutParams2);
						progressBar2.setVisibility(View.VISIBLE);
						frameLayout.addView(progressBar2);
					}

				} else {
					
					if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
						
						// In landscape, a lone left page moves its bar over the left half.
						// Otherwise the bar stays centred as it was created.
						if (onlyLeftPage) {
						
							progressBar = (ProgressBar) frameLayout.getChildAt(1);
	
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(progressBarDimension, progressBarDimension, Gravity.CENTER_VERTICAL + Gravity.LEFT);
							layoutParams.setMargins(progressBarPositionX, 0, 0, 0);
							progressBar.setLayoutParams(layoutParams);

						}
					
					} else {
						
						progressBar = (ProgressBar) frameLayout.getChildAt(1);

						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(progressBarDimension, progressBarDimension, Gravity.CENTER);
						layoutParams.setMargins(0, 0, 0, 0);
						progressBar.setLayoutParams(layoutParams);
						
					}

				}
			
			progressBar.setVisibility(View.VISIBLE);
	
		}
		
	}

	@Override
	public void makeProgressBarVisible(int pageIndex) {
		makeProgressBarVisible(pageIndex, false);
	}

	@Override
	protected Float[] calculateInitialZoomLevel(float pageWidth, float pageHeight) {
		Float[] _transformationSettings = new Float[3];
		
		Configuration c = getResources().getConfiguration();				
		
		AspectQuotient _aspectQuotient = new AspectQuotient();
		// The page width is doubled because a view shows two pages side by side. The zoom is then
		// fitted to the whole spread rather than to one page.
		_aspectQuotient.updateAspectQuotient(getMaxWidth(), getMaxHeight(), (pageWidth*2), pageHeight);	// * 2 because of the double page style
		final float DISPLAY_ASPECT_QUOTIENT = _aspectQuotient.get();
		
		float _initialZoomFactor = 1f / DISPLAY_ASPECT_QUOTIENT;
		
		if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			String _fitValue = Application.getSharedPreferences().getString("tablet_viewer_layout", "0");
			// A "tablet_viewer_layout" value of "0" uses the computed fit. Any other number uses
			// the fixed landscape constant. A value that is not a number makes parseInt throw
			// NumberFormatException.
			if (Integer.parseInt(_fitValue) == 0) {
				_transformationSettings[0] = _initialZoomFactor; 
			} else {
				_transformationSettings[0] = Application.MIN_TABLET_ZOOM_LANDSCAPE_HEIGHT_OPTIMIZED;
			}
	
			// Vertical pan is the inverse of twice the zoom. For example, a zoom of 1.25 gives a
			// pan of 0.4.
			_transformationSettings[1] = 1f / (_transformationSettings[0] * 2f);

		} else {
			_transformationSettings[0] = 1f;
			_transformationSettings[1] = BaseJPGViewerActivity.initial_pan_y;
		}

		_transformationSettings[2] = BaseJPGViewerActivity.initial_pan_x;
		
		return _transformationSettings;
	}

	
	
	public DoubleImageZoomView getmPreviousImageZoomView() {
		return (DoubleImageZoomView) mPreviousImageZoomView;
	}

	public DoubleImageZoomView getmNextImageZoomView() {
		return (DoubleImageZoomView) mNextImageZoomView;
	}

	@Override
	public void pageDownloaded(IPage bdp) {}

	@Override
	public void priorityPageDownloaded(IPage wlPage) {}

	@Override
	public void bytesDownloaded(int size, IPage wlPage) {}

	@Override
	public void error(Object item, Throwable t) {}

}
