/*
 * Keeps the viewer's navigation state for one issue: a page index, a page count, which side of a
 * spread is selected, and the pages before and after the selection. The selection methods find the
 * selected page among the issue's sub-issues by number and owner. They then fill the two-slot
 * previousPage and nextPage arrays, reaching into the neighbouring sub-issue at its edges. The
 * issue field must be set before any selection call, and each such call replaces both arrays.
 */
package at.apa.pdfwlclient.data.datasources;

import android.content.res.Configuration;
import android.util.Log;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.views.BaseHorizontalScrollView;

import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.io.File;

public class JPGViewerDataSource {

    private final String TAG = "ViewerDataSource";
    /**
     * Must be set before setSelectedPage or setSelectedDoublePage, which walk its sub-issues.
     */
    public IIssue issue;

    public File[] pageImageFiles;
    public File[] pageThumbnails;


    /**
     * Changed only through its setter and the increment and decrement methods, none of which
     * checks it against mNumberOfPages.
     */
    int pageIndex = 0;
    int mNumberOfPages;
    boolean doublePage;
    /**
     * In single-page mode both fields point to the same page.
     */
    private IPage selectedLeftPage;
    private IPage selectedRightPage;
    /**
     * Two slots, where [0] is the earlier and [1] the later page of a spread. A slot stays null
     * when no page applies, and the whole field is null before the first selection call.
     */
    private IPage[] nextPage;
    private IPage[] previousPage;

    private BaseHorizontalScrollView.PageSelected pageSelected;


    /**
     * Only the orientation and the parity of the argument are used. The stored pageIndex is
     * neither read nor changed.
     */
    public void setLeftRightFlag(int index) {
        // Landscape always selects double page, whatever the index. Otherwise an even
        // index selects right and an odd index selects left.
        if (Application.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            setPageSelected(BaseHorizontalScrollView.PageSelected.DOUBLE_PAGE);
        } else if (index % 2 == 0) {
            setPageSelected(BaseHorizontalScrollView.PageSelected.RIGHT_PAGE);
            Log.d(TAG, "***Page Selected*** = Right Page");
        } else {
            setPageSelected(BaseHorizontalScrollView.PageSelected.LEFT_PAGE);
            Log.d(TAG, "***Page Selected*** = Left Page");
        }
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public void setNumberOfPages(int mNumberOfPages) {
        this.mNumberOfPages = mNumberOfPages;
    }

    /**
     * Adds to the count instead of replacing it, so a negative argument lowers it.
     */
    public void addNumberOfPages(int mNumberOfPages) {
        this.mNumberOfPages += mNumberOfPages;
    }

    //page index
    public int incrementPageIndex() {
        // Logs the value from before the change, but returns the new value.
        Log.i(TAG, "Page Index: " + pageIndex);
        return ++pageIndex;
    }

    public int decrementPageIndex() {
        Log.i(TAG, "Page Index: " + pageIndex);
        return --pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Returns the left page of the selection.
     */
    public IPage getSelectedPage() {
        return this.selectedLeftPage;
    }

    public IPage getSelectedRightPage() {
        return selectedRightPage;
    }

    public void setSelectedRightPage(IPage selectedRightPage) {
        this.selectedRightPage = selectedRightPage;
    }

    public void setSelectedDoublePage(IPage left, IPage right, int pagePosition) {
        setSelectedDoublePage(left, right, pagePosition, false);
    }

    /**
     * Stores left and right as given, then takes left, or right if left is null, as the anchor and
     * finds its sub-issue index and its index within that sub-issue. Those two indices decide
     * whether a selected page is swapped for a neighbour. The two helpers then fill previousPage
     * and nextPage from them.
     */
    public void setSelectedDoublePage(IPage left, IPage right, int pagePosition, boolean swappedLandscape) {

        this.selectedLeftPage = left;
        this.selectedRightPage = right;

        // The new arrays are made before the null check, so a call with both pages null still
        // clears the previous and next pages.
        previousPage = new IPage[2];
        nextPage = new IPage[2];

        IPage selectedPage;

        // will that happen?
        if (left != null) {
            selectedPage = left;
        } else if (right != null) {
            selectedPage = right;
        } else {
            return;
        }

        // initialize sub issue related variables
        ISubIssue subIssue = selectedPage.getOwner();
        ISubIssue nextSubIssue = null;
        ISubIssue previousSubIssue = null;

        int subIssuePageIndex = 0;
        int subIssueIndex = 0;


        // Linear search. subIssuePageIndex restarts for each sub-issue, and subIssueIndex advances
        // only after a miss. With no match, subIssueIndex ends at the sub-issue count and
        // subIssuePageIndex at the last sub-issue's page count.
        for (ISubIssue si : issue.getSubIssues()) {
            subIssuePageIndex = 0;

            boolean pageFound = false;
            for (IPage page : si.getPages()) {
                // Checking the owner as well keeps a page with the same number in another
                // sub-issue from matching.
                if (page.getNumber().equals(selectedPage.getNumber()) && selectedPage.getOwner().equals(si)) {
                    pageFound = true;
                    break;
                }
                subIssuePageIndex++;
            }

            if (pageFound) {
                break;
            }

            subIssueIndex++;

        }


        //get next sub issue
        if (subIssueIndex + 1 <= issue.getSubIssues().size() - 1) {
            nextSubIssue = issue.getSubIssues().get(subIssueIndex + 1);
        }

        //get previous sub issue
        if ((subIssueIndex - 1 >= 0)) {
            previousSubIssue = issue.getSubIssues().get(subIssueIndex - 1);
        }

        //determine the next, previous and selected page
        if (subIssue != null) {

            //if there is a next page
            if ((subIssuePageIndex > 0) && (subIssuePageIndex % 2 > 0)) {
                //if next page is part of same subissue
                if (subIssuePageIndex + 1 <= subIssue.getPages().size() - 1) {
                    selectedRightPage = subIssue.getPages().get(subIssuePageIndex + 1);
                }
                //next page is part of next subissue
                else if (nextSubIssue != null) {
                    selectedRightPage = nextSubIssue.getPages().get(0);
                }
            }

            //if there is a previous page
            if ((subIssuePageIndex > 0) && (subIssuePageIndex % 2 == 0) && (subIssuePageIndex <= subIssue.getPages().size() - 1)) {
                if (subIssuePageIndex == 0) {
                    selectedLeftPage = previousSubIssue.getPages().get(previousSubIssue.getPages().size() - 1);
                } else {
                    selectedLeftPage = subIssue.getPages().get(subIssuePageIndex - 1);
                }
            }

            // With swappedLandscape and an even index, the left page becomes the preceding page,
            // and at index 0 the previous sub-issue's last page. This happens only when a previous
            // sub-issue exists.
            if ((subIssuePageIndex % 2 == 0) && (swappedLandscape)) {
                if (previousSubIssue != null) {
                    int prevSubIssuePageIndex;
                    if (subIssuePageIndex == 0) {
                        prevSubIssuePageIndex = previousSubIssue.getPages().size() - 1;
                        selectedLeftPage = previousSubIssue.getPages().get(prevSubIssuePageIndex);
                    } else {
                        selectedLeftPage = subIssue.getPages().get(subIssuePageIndex - 1);
                    }
                }
            }

            setDoublePreviousPage(subIssuePageIndex, subIssueIndex, subIssue, previousSubIssue, swappedLandscape);


            setDoubleNextPage(subIssuePageIndex, subIssueIndex, subIssue, nextSubIssue, swappedLandscape);

        }


    }

    /**
     * Fills previousPage with the spread before the anchor. Above index 2 both pages come from the
     * current sub-issue. At index 0 to 2 of a later sub-issue they come from the end of the
     * previous one, which then needs at least two pages. In the first sub-issue only current pages
     * are used.
     */
    private void setDoublePreviousPage(int subIssuePageIndex, int subIssueIndex, ISubIssue subIssue, ISubIssue previousSubIssue, boolean swappedLandscape) {
        //we are in the middle of the sub issue. both pages are part of this sub issue
        if (subIssuePageIndex > 2) {
            // For example, with swappedLandscape, index 5 gives [2, 3]. At index 3 the guard
            // fails, and the else path gives [1, 2], the same as without the flag.
            if (swappedLandscape && subIssuePageIndex - 3 > 0) {
                previousPage[0] = subIssue.getPages().get(subIssuePageIndex - 3);
                previousPage[1] = subIssue.getPages().get(subIssuePageIndex - 2);
            } else {
                previousPage[1] = subIssue.getPages().get(subIssuePageIndex - 1);

                if (subIssuePageIndex - 2 > 0) {
                    previousPage[0] = subIssue.getPages().get(subIssuePageIndex - 2);
                }
            }
        }
        //we are in the middle of the EP. At least one page is part of the next, previous sub issue
        else if (subIssueIndex > 0) {
            if (previousSubIssue != null) {

                // Index 1, or index 2 with swappedLandscape, pairs the previous sub-issue's last
                // page with page 0 of this one. Other indices take its last two pages.
                if ((subIssuePageIndex != 1) && !(subIssuePageIndex == 2 && swappedLandscape)) {
                    previousPage[1] = previousSubIssue.getPages().get(previousSubIssue.getPages().size() - 1);
                    previousPage[0] = previousSubIssue.getPages().get(previousSubIssue.getPages().size() - 2);
                } else {
                    previousPage[0] = previousSubIssue.getPages().get(previousSubIssue.getPages().size() - 1);
                    previousPage[1] = subIssue.getPages().get(0);
                }
            }
        }
        //we are at beginning of the current sub issue. At least one page is part of previous sub issue (if exists)
        else if (subIssuePageIndex > 0) {
            if (swappedLandscape && subIssuePageIndex - 3 > 0) {
                previousPage[0] = subIssue.getPages().get(subIssuePageIndex - 3);
                previousPage[1] = subIssue.getPages().get(subIssuePageIndex - 2);
            } else {
                previousPage[1] = subIssue.getPages().get(subIssuePageIndex - 1);

                if (subIssuePageIndex - 2 > 0) {
                    previousPage[0] = subIssue.getPages().get(subIssuePageIndex - 2);
                }
            }
        }
    }

    /**
     * Fills nextPage with the spread after the anchor. Nothing is set unless subIssuePageIndex is
     * below the issue's page count minus one. When the anchor is within the last three pages of a
     * sub-issue that has a successor, the spread may take pages from the next sub-issue. Otherwise
     * both pages come from the current one.
     */
    private void setDoubleNextPage(int subIssuePageIndex, int subIssueIndex, ISubIssue subIssue, ISubIssue nextSubIssue, boolean swappedLandscape) {
        //if there's a next page
        if (subIssuePageIndex < issue.getNumberOfPages() - 1) {
            //if we are at the end of the sub issue. At least one page is go to next sub issue (if exists)
            if ((subIssuePageIndex >= subIssue.getPages().size() - 3) && (subIssueIndex < issue.getSubIssues().size() - 1)) {
                if (nextSubIssue != null) {
                    // With index 0 or swappedLandscape the spread starts right after the anchor.
                    // In a six-page sub-issue, index 4 gives [5, next 0], index 3 gives [4, 5],
                    // and index 5 gives [next 0, next 1].
                    if (subIssuePageIndex == 0 || swappedLandscape) {
                        if (subIssuePageIndex == subIssue.getPages().size() - 2) {
                            nextPage[0] = subIssue.getPages().get(subIssuePageIndex + 1);
                            nextPage[1] = nextSubIssue.getPages().get(0);
                        } else if (subIssuePageIndex == subIssue.getPages().size() - 3) {
                            nextPage[0] = subIssue.getPages().get(subIssuePageIndex + 1);
                            nextPage[1] = subIssue.getPages().get(subIssuePageIndex + 2);
                        } else {
                            nextPage[0] = nextSubIssue.getPages().get(0);
                            nextPage[1] = nextSubIssue.getPages().get(1);
                        }
                    }
                    //we are at beginning of the current sub issue. At least one page is go to next sub issue (if exists)
                    else {
                        // E.g. a six-page sub issue at index 3 gives [5, next 0]. The last branch
                        // needs at least three pages in the next sub issue.
                        if (subIssuePageIndex == subIssue.getPages().size() - 3) {
                            nextPage[0] = subIssue.getPages().get(subIssuePageIndex + 2);
                            nextPage[1] = nextSubIssue.getPages().get(0);
                        } else if (subIssuePageIndex == subIssue.getPages().size() - 2) {
                            nextPage[0] = nextSubIssue.getPages().get(0);
                            nextPage[1] = nextSubIssue.getPages().get(1);
                        } else {
                            nextPage[0] = nextSubIssue.getPages().get(1);
                            nextPage[1] = nextSubIssue.getPages().get(2);
                        }
                    }
                }
            }
            //we are in the current sub issue. Pages are part of this sub issue
            else {
                //if we are at beginning of the current sub issue
                if (subIssuePageIndex == 0 || swappedLandscape) {
                    if (subIssuePageIndex < subIssue.getPages().size() - 3) {
                        nextPage[0] = subIssue.getPages().get(subIssuePageIndex + 1);
                        nextPage[1] = subIssue.getPages().get(subIssuePageIndex + 2);
                    }
                    //we are at the end of the current sub issue
                    else {
                        if (subIssuePageIndex + 1 <= subIssue.getPages().size() - 1) {
                            nextPage[0] = subIssue.getPages().get(subIssuePageIndex + 1);
                        }
                        if (subIssuePageIndex + 2 <= subIssue.getPages().size() - 1) {
                            nextPage[1] = subIssue.getPages().get(subIssuePageIndex + 2);
                        }
                    }
                }
                //we are in the middle of the current sub issue
                else {
                    // Otherwise the anchor's partner is index+1, so the next spread skips it. For
                    // example, index 1 gives [3, 4], and a missing page leaves its slot null.
                    if ((subIssuePageIndex + 2 <= subIssue.getPages().size() - 1)) {
                        nextPage[0] = subIssue.getPages().get(subIssuePageIndex + 2);
                    }

                    if ((subIssuePageIndex + 3 <= subIssue.getPages().size() - 1)) {
                        nextPage[1] = subIssue.getPages().get(subIssuePageIndex + 3);
                    }
                }
            }
        }
    }

    /**
     * Single-page mode: the left and right selection both point to the selected page. previousPage
     * and nextPage each hold one neighbour copied into both slots, so either slot can be read.
     * pagePosition is not read.
     */
    private void setSelectedSinglePage(IPage selectedPage, int pagePosition) {


        this.selectedLeftPage = selectedPage;
        this.selectedRightPage = selectedPage;

        ISubIssue subIssue = selectedPage.getOwner();

        ISubIssue nextSubIssue = null;
        ISubIssue previousSubIssue = null;

        int subIssuePageIndex = 0;
        int subIssueIndex = 0;

        for (ISubIssue si : issue.getSubIssues()) {
            subIssuePageIndex = 0;

            boolean pageFound = false;
            for (IPage page : si.getPages()) {
                if (page.getNumber().equals(selectedPage.getNumber()) && selectedPage.getOwner().equals(si)) {
                    pageFound = true;
                    break;
                }
                subIssuePageIndex++;
            }

            if (pageFound) {
                break;
            }

            subIssueIndex++;

        }

        // A page with no owner leaves both arrays with null slots.
        if (subIssue != null) {

            //if we are in the middle of the sub issue
            if (subIssuePageIndex > 0) {
                previousPage[1] = subIssue.getPages().get(subIssuePageIndex - 1);
                previousPage[0] = previousPage[1];
            }
            //if we are at beginning of the sub issue, and there is a previous sub issue
            else if (subIssueIndex > 0) {
                previousSubIssue = issue.getSubIssues().get(subIssueIndex - 1);
                if (previousSubIssue != null) {
                    previousPage[1] = previousSubIssue.getPages().get(previousSubIssue.getPages().size() - 1);
                    previousPage[0] = previousPage[1];
                }
            }

            //if there's a next page
            if (subIssuePageIndex < (issue.getNumberOfPages() - 1)) {
                //if we are at the end of the sub issue and there is a next one
                if (subIssuePageIndex >= (subIssue.getPages().size() - 1) && (subIssueIndex < issue.getSubIssues().size() - 1)) {
                    nextSubIssue = issue.getSubIssues().get(subIssueIndex + 1);
                    if (nextSubIssue != null) {
                        nextPage[0] = nextSubIssue.getPages().get(0);
                        nextPage[1] = nextPage[0];
                    }
                }
                //we are in the middle of the sub issue
                else {
                    // Otherwise the next page is index+1, so index 2 gives 3. At the last page of
                    // the last sub-issue nothing is set.
                    if (subIssuePageIndex <= subIssue.getPages().size() - 2) {
                        nextPage[0] = subIssue.getPages().get(subIssuePageIndex + 1);
                        nextPage[1] = nextPage[0];
                    }
                }
            }

        }
    }

    /**
     * Always replaces previousPage and nextPage, but fills them and the selected pages only for
     * the smartphone viewer type. For other types both arrays keep null slots until
     * setSelectedDoublePage is called.
     */
    public void setSelectedPage(IPage selectedPage, int pagePosition) {


        previousPage = new IPage[2];
        nextPage = new IPage[2];


        if (Application.getViewerType() == BaseJPGViewerActivity.ViewerType.SMARTPHONE_VIEWER) {
            setSelectedSinglePage(selectedPage, pagePosition);

        }

        Log.i("TailoredEpaper", "Selected Page: " + selectedPage.getNumber());
        // Neighbours are logged only when both slots are set.
        if (previousPage[0] != null && previousPage[1] != null) {
            Log.i("TailoredEpaper", "Previous Left Page: " + previousPage[0].getNumber() + "Previous Right Page: " + previousPage[1].getNumber());
        }
        if (nextPage[0] != null && nextPage[1] != null) {
            Log.i("TailoredEpaper", "Next Left Page: " + nextPage[0].getNumber() + "Next Right Page: " + nextPage[1].getNumber());
        }

    }

    private ISubIssue getPreviousSubIssue(ISubIssue subIssue) {

        int subIndex = 0;
        for (ISubIssue si : subIssue.getOwner().getSubIssues()) {
            if (subIssue.equals(si)) {
                break;
            }
            subIndex++;
        }

        return subIssue.getOwner().getSubIssues().get(subIndex);
    }

    /**
     * Returns the stored array itself, so a caller's writes change this state.
     */
    public IPage[] getNextPage() {
        return nextPage;
    }

    /**
     * Stores the caller's array as is. The next selection call replaces it.
     */
    public void setNextPage(IPage[] nextPageList) {
        this.nextPage = nextPageList;
    }

    public IPage[] getPreviousPage() {
        return previousPage;
    }

    public void setPreviousPage(IPage[] previousPageList) {
        this.previousPage = previousPageList;
    }

    public void setPageSelected(BaseHorizontalScrollView.PageSelected pageSelected) {
        this.pageSelected = pageSelected;
    }

    public BaseHorizontalScrollView.PageSelected getPageSelected() {
        return pageSelected;
    }
}
