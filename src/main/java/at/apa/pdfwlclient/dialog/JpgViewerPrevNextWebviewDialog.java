package at.apa.pdfwlclient.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;

import at.apa.pdfwlclient.AbstractEpaperHandler;
import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.BaseJPGViewerActivity;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.NewsItem;

import java.io.File;

/**
 * JpgViewerPrevNextWebviewDialog is used to display a webview dialog which has buttons
 * to switch between the next and previous (if available) articles.
 */
public class JpgViewerPrevNextWebviewDialog extends JpgViewerWebViewBaseDialog {
    /**
     * The factory.
     */
    private LayoutInflater factory;

    /**
     * The wev view for the remote content.
     */
    private WebView myWebView;

    /** the application. */
    private Application application;

    /** the issue */
    private IIssue issue;

    /** the newsitem object */
    private NewsItem newsItem;

    /** the previous article object */
    private NewsItem prevItem;
    /** the next article object */
    private NewsItem nextItem;

    /** the next button */
    private ImageButton next;

    /** the previous button */
    private ImageButton previous;

    public static final int MSG_GO_TO_PAGE = 1;

    private Handler handler;

    public JpgViewerPrevNextWebviewDialog(Context context, IIssue issue,
                                          NewsItem newsItem) {
        super(context);
        this.issue = issue;
        this.newsItem = newsItem;
        dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_NEXTPREV_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keys must match onSaveInstanceState. Both values are restored before super.onCreate
        // runs.
        if (savedInstanceState != null) {
            newsItem = (NewsItem) savedInstanceState.getSerializable("newsItem");
            issue = (IIssue) savedInstanceState.getSerializable("issue");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putSerializable("newsItem", newsItem);
        bundle.putSerializable("issue", issue);
        return bundle;
    }

    @Override
    public void init() {
        // Order matters. factory must exist before setupWebview inflates the layout. setupWebview
        // creates the next and previous buttons that updateData changes. view must be set before
        // super.init.
        this.application = (Application) ((Activity) this.context).getApplication();
        factory = LayoutInflater.from(context);
        view = setupWebview(newsItem);
        updateData(newsItem);
        super.init();
        this.setPositionOfDialog();
    }

    /**
     * Load next article
     */
    private void onNext() {
        // The old item is captured before updateData replaces newsItem, so checkPageChange can
        // compare the old and new articles.
        NewsItem last = newsItem;
        // updateData hides the next button when issue.next returns null, so this only runs when a
        // next article exists.
        NewsItem n = issue.next(last);
        updateData(n);
        checkPageChange(last, n);

    }

    /**
     * Loads previous article
     */
    private void onPrev() {
        NewsItem last = newsItem;
        // The previous button is likewise hidden when there is no previous article.
        NewsItem n = issue.prev(newsItem);
        updateData(n);
        checkPageChange(last, n);
    }

    /**
     * Checks, if activity needs to fetch a new page.
     *
     * @param last previous newsitem object
     * @param n    current newsitem object
     */
    private void checkPageChange(NewsItem last, NewsItem n) {
        // Check, if the sort index of the previous and next item's pages are different...
        if (n.getOwner().getSortIndex() != last.getOwner().getSortIndex()) {
            // When the new article lies on a page with a different sort index, the activity moves
            // to that page so the page behind the dialog follows the article.
            BaseJPGViewerActivity.getActivity().goToPage(n.getOwner());
        }
    }

    /**
     * Updates data for new article, changes button visibility, if item is the last or first article
     *
     * @param newsItem
     */
    public void updateData(NewsItem newsItem) {
        // A null item leaves the current article, buttons and web view unchanged.
        if (newsItem != null) {
            this.newsItem = newsItem;

            nextItem = issue.next(this.newsItem);
            if (nextItem == null) {
                // INVISIBLE rather than GONE keeps the button's layout space.
                next.setVisibility(View.INVISIBLE);
            } else {
                next.setVisibility(View.VISIBLE);
            }

            prevItem = issue.prev(this.newsItem);
            if (prevItem == null) {
                previous.setVisibility(View.INVISIBLE);
            } else {
                previous.setVisibility(View.VISIBLE);
            }

            updateWebview(newsItem);
        }
    }

    /**
     * Inflates the dialog layout and wires the navigation buttons.
     */
    public View setupWebview(NewsItem newsItem) {

        View dialogView = factory.inflate(R.layout.jpg_viewer_webview_dialog_prevnext, null);

        myWebView = (WebView) dialogView.findViewById(R.id.jpg_viewer_webview_dialog_webview);

        next = (ImageButton) dialogView.findViewById(R.id.jpg_viewer_dialog_next_button);

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNext();
            }
        });

        previous = (ImageButton) dialogView.findViewById(R.id.jpg_viewer_dialog_previous_button);
        previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPrev();
            }
        });
        // This also stores webSettings, which the font size changes in the base class rely on.
        setSettings(myWebView);

        return dialogView;
    }

    /**
     * Method to update the webview.
     */
    private void updateWebview(NewsItem newsItem) {
        String htmlFilename = newsItem.getHtmlFilename();
        // A local HTML file is resolved against the owner page's directory. Otherwise the inline
        // content is loaded, and its relative links resolve against the base URL given below.
        if (htmlFilename != null) {
            String url = "file://" + new File(newsItem.getOwner().getDirectory(), htmlFilename).getAbsolutePath();
            /* get the file and load it */
            myWebView.loadUrl(url);
        } else {
            String data = newsItem.getContent();
            myWebView.loadDataWithBaseURL("http://newspaper.example", data, "text/html", "utf-8", null);
        }
        myWebView.requestFocus();
    }

    /**
     * Implementation of the default animation listener
     */
    private class DefaultAnimationListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }
}
