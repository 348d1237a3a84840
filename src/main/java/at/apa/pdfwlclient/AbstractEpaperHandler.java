/*
 * Maps a tapped page block to an in-app dialog and builds that dialog again from saved arguments.
 * showArticle converts the block's page coordinates into screen pixels and fills a new Bundle with
 * the keys the chosen dialog needs. It registers the Bundle with the activity through setBundle,
 * then calls showDialog with one of the ids below. BaseActivity passes the Bundle it holds into
 * onCreateDialog, which reads the same keys back, so setBundle has to run before showDialog. The
 * class also keeps the current issue and a ServiceConnection that stores the bound download
 * manager and wakes threads waiting on that connection object.
 */
package at.apa.pdfwlclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.dialog.AdvertisementDialog;
import at.apa.pdfwlclient.dialog.DialogPositionObject;
import at.apa.pdfwlclient.dialog.JpgViewerDialog;
import at.apa.pdfwlclient.dialog.JpgViewerFullScreenAdDialog;
import at.apa.pdfwlclient.dialog.JpgViewerGalleryDialog;
import at.apa.pdfwlclient.dialog.JpgViewerPrevNextWebviewDialog;
import at.apa.pdfwlclient.dialog.JpgViewerVideoDialog;
import at.apa.pdfwlclient.dialog.JpgViewerWebViewDialog;
import at.apa.pdfwlclient.views.SmartphoneHorizontalScrollView;

import com.selvivex.epaper.model.Advertisement;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.NewsItem;
import com.selvivex.lib.Log;

import java.util.Vector;

public abstract class  AbstractEpaperHandler implements IEpaperHandler {
    /**
     * Set by serviceConnection: null before the service binds and after it disconnects, so code
     * using it must handle null.
     */
    protected IDownloadManager downloadManager;
	private IIssue currentIssue;

	/**
	 * Each id selects one branch in onCreateDialog; showArticle and BaseActivity.showHelpPage pass
	 * these ids to showDialog.
	 */
	public static final int DIALOG_JPG_VIEWER_WEBVIEW_ID = 0;
    public static final int DIALOG_JPG_VIEWER_VIDEO_ID = 1;
    public static final int DIALOG_JPG_VIEWER_GALLERY_ID = 2;
    public static final int DIALOG_JPG_VIEWER_FULL_SCREEN_AD_ID = 3;
    public static final int DIALOG_JPG_VIEWER_WEBVIEW_LINK_ID = 4;
    public static final int DIALOG_JPG_VIEWER_WEBVIEW_WEBLINK_ID = 5;

    public static final int DIALOG_JPG_VIEWER_GALLERY_INPLACE_ID = 6;
    public static final int DIALOG_JPG_VIEWER_VIDEO_INPLACE_ID = 7;
    public static final int DIALOG_JPG_VIEWER_WEBVIEW_INPLACE_ID = 8;
    public static final int DIALOG_JPG_VIEWER_WEBVIEW_NEXTPREV_ID = 9;
    public static final int DIALOG_JPG_VIEWER_ADVERTISEMENT = 20;

    /**
     * Holds the binding to the download service; threads that need downloadManager can wait() on
     * this object until onServiceConnected notifies them.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            downloadManager = null;
            Log.e("DownloadManager was disconnected. That should never happen according to Android documentation");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v("DownloadManager connected");
            // notifyAll needs the monitor of serviceConnection, and setting the field inside the
            // same lock means a woken waiter sees the new value.
            synchronized (serviceConnection) {
                // The cast requires the binder to be AbstractDownloadManager.LocalBinder; any
                // other binder throws ClassCastException here.
                downloadManager = ((AbstractDownloadManager.LocalBinder) service).getService();
                serviceConnection.notifyAll();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Activity a, Bundle b, int id) {
        // Stays null for an id without a branch, so an unknown id produces no dialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_JPG_VIEWER_WEBVIEW_ID:
                // Unchecked cast of the "addons" entry; showArticle may have stored null there
                // when a news item has no add-ons.
                dialog = new JpgViewerWebViewDialog(a, b.getString("htmlFile"), b.getString("sidebarFile"), (Vector<AddOn>) b.getSerializable("addons"));
                ((JpgViewerDialog) dialog).setFullScreen(Application.isSmartPhone());
                break;
            case DIALOG_JPG_VIEWER_WEBVIEW_WEBLINK_ID:
                // Needs only "htmlFile"; showArticle uses it for "weblink" add-ons and
                // showHelpPage uses it for the help page.
                dialog = new JpgViewerWebViewDialog(a, b.getString("htmlFile"), Application.isSmartPhone());
                break;
            case DIALOG_JPG_VIEWER_VIDEO_ID:
                dialog = new JpgViewerVideoDialog(a, (AddOn) b.getSerializable("a"), Application.isSmartPhone());
                break;
            case DIALOG_JPG_VIEWER_WEBVIEW_NEXTPREV_ID:
                dialog = new JpgViewerPrevNextWebviewDialog(a, (IIssue) b.getSerializable("issue"), (NewsItem) b.getSerializable("newsItem"));
                ((JpgViewerDialog) dialog).setFullScreen(Application.isSmartPhone());
                break;
            case DIALOG_JPG_VIEWER_GALLERY_ID:
                dialog = new JpgViewerGalleryDialog(a, (AddOn) b.getSerializable("a"), Application.isSmartPhone());
                break;
            case DIALOG_JPG_VIEWER_FULL_SCREEN_AD_ID:
                dialog = new JpgViewerFullScreenAdDialog(a, (AddOn) b.getSerializable("a"));
                break;
            case DIALOG_JPG_VIEWER_WEBVIEW_LINK_ID:
                dialog = new JpgViewerWebViewDialog(a, (AddOn) b.getSerializable("a"));
                ((JpgViewerDialog) dialog).setFullScreen(Application.isSmartPhone());
                break;
            case DIALOG_JPG_VIEWER_WEBVIEW_INPLACE_ID:
                // The in-place web view reads x, y, w, h in that order, while the in-place gallery
                // and video constructors below receive h before w.
                dialog = new JpgViewerWebViewDialog(a, b.getString("htmlFile"), b.getInt("x"), b.getInt("y"), b.getInt("w"), b.getInt("h"));
                break;
            case DIALOG_JPG_VIEWER_GALLERY_INPLACE_ID:
                dialog = new JpgViewerGalleryDialog(a, b.getInt("x"), b.getInt("y"), b.getInt("h"), b.getInt("w"), (AddOn) b.getSerializable("a"));
                break;
            case DIALOG_JPG_VIEWER_VIDEO_INPLACE_ID:
                dialog = new JpgViewerVideoDialog(a, b.getInt("x"), b.getInt("y"), b.getInt("h"), b.getInt("w"), (AddOn) b.getSerializable("a"));
                break;
            case DIALOG_JPG_VIEWER_ADVERTISEMENT:
                Advertisement ad = (Advertisement) b.getSerializable("ad");
                dialog = new AdvertisementDialog(a, ad);
                dialog.setTitle("TEST");
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public Bundle showArticle(BaseJPGViewerActivity baseJPGViewerActivity, DialogPositionObject dpo, IIssue issue, IPage page,
                              Block b) {

        // Maps a page x into display pixels: subtract the left edge L, scale by W2/W1 and zoom zX,
        // then add offsetX. Example: x=150, L=50, W2=800, W1=400, zX=1.5, offsetX=10 gives
        // (100*800)*1.5/400+10 = 310.
        double xTopDisp = ((b.getTopLeftPosition().x - dpo.getL()) * dpo.getW2()) * dpo.getzX() / dpo.getW1() + dpo.getOffsetX();
        // The same mapping for y, using T, H2/H1, zY and offsetY; the bottom-right corner is
        // converted the same way in the next two lines.
        double yLeftDisp = ((b.getTopLeftPosition().y - dpo.getT()) * dpo.getH2()) * dpo.getzY() / dpo.getH1() + dpo.getOffsetY();
        double xBottomDisp = ((b.getBottomRightPosition().x - dpo.getL()) * dpo.getW2()) * dpo.getzX() / dpo.getW1() + dpo.getOffsetX();
        double yRightDisp = ((b.getBottomRightPosition().y - dpo.getT()) * dpo.getH2()) * dpo.getzY() / dpo.getH1() + dpo.getOffsetY();
        double width = xBottomDisp - xTopDisp;
        // Size is rounded up (12.2 becomes 13), while x and y are later truncated by the int
        // casts, so the area never loses its last partial pixel.
        width = Math.ceil(width);
        double height = yRightDisp - yLeftDisp;
        height = Math.ceil(height);

        Bundle restoreDialogBundle = new Bundle();

        // The empty Bundle is registered first; because the activity keeps the same object, the
        // values added below are visible when showDialog reaches onCreateDialog.
        baseJPGViewerActivity.setBundle(restoreDialogBundle);
        String type = b.getType();
        // Types match case-insensitively; any type other than IMAGE, fslink, AD and ADVANCED falls
        // through to the article branch at the end.
        if (type.equalsIgnoreCase("IMAGE")) {
            // Requires at least one add-on; an empty list throws here. An add-on type other than
            // slideshow or video fills the bundle but shows no dialog.
            AddOn addOn = b.getAddOns().get(0);
            restoreDialogBundle.putInt("x", (int) xTopDisp);
            restoreDialogBundle.putInt("y", (int) yLeftDisp);
            restoreDialogBundle.putInt("w", (int) width);
            restoreDialogBundle.putInt("h", (int) height);
            restoreDialogBundle.putSerializable("a", addOn);
            if (addOn.getType().equalsIgnoreCase("slideshow")) {
                baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_GALLERY_INPLACE_ID);
            } else if (addOn.getType().equalsIgnoreCase("video")) {
                baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_VIDEO_INPLACE_ID);
            }
        } else if (type.equalsIgnoreCase("fslink")) {
            AddOn addOn = b.getAddOns().get(0);
            restoreDialogBundle.putSerializable("a", addOn);
            baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_FULL_SCREEN_AD_ID);
        } else if (type.equalsIgnoreCase("AD")) {
            // Like IMAGE, the first add-on decides the dialog; "link" and "weblink" open full web
            // views instead of in-place ones.
            AddOn addOn = b.getAddOns().get(0);
            restoreDialogBundle.putInt("x", (int) xTopDisp);
            restoreDialogBundle.putInt("y", (int) yLeftDisp);
            restoreDialogBundle.putInt("w", (int) width);
            restoreDialogBundle.putInt("h", (int) height);
            restoreDialogBundle.putBoolean("tb", false);
            restoreDialogBundle.putString("sidebarFile", "");

            if (addOn.getType().equalsIgnoreCase("slideshow")) {
                restoreDialogBundle.putSerializable("a", addOn);
                baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_GALLERY_INPLACE_ID);
            } else if (addOn.getType().equalsIgnoreCase("video")) {
                restoreDialogBundle.putSerializable("a", addOn);
                baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_VIDEO_INPLACE_ID);
            } else if (addOn.getType().equalsIgnoreCase("link")) {
                restoreDialogBundle.putSerializable("a", addOn);
                baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_WEBVIEW_LINK_ID);
            } else if (addOn.getType().equalsIgnoreCase("weblink")) {
                restoreDialogBundle.putSerializable("a", null);
                // For weblink the add-on's filename becomes the page to load, and "a" is stored as
                // null.
                restoreDialogBundle.putString("htmlFile", addOn.getFilename());
                baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_WEBVIEW_WEBLINK_ID);
            }

        } else if (type.equalsIgnoreCase("ADVANCED")) {
            // Uses the issue passed in, not the currentIssue field.
            restoreDialogBundle.putSerializable("issue", issue);
            restoreDialogBundle.putSerializable("newsItem", b.getAssignedNewsItem());
            baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_WEBVIEW_NEXTPREV_ID);
        } else {

            // Files resolve against the page directory plus "/", e.g. "/data/p1/" + "story.html".
            String dir = page.getDirectory().getAbsolutePath() + "/";
            restoreDialogBundle.putString("htmlFile", dir + b.getAssignedNewsItem().getHtmlFilename());
            String sidebarFile = b.getAssignedNewsItem().getSidebarHtmlFilename();
            // With a sidebar the news item's add-ons are stored as they are; without one, an empty
            // or null add-on list is stored as null and the sidebar as "".
            if (sidebarFile != null && sidebarFile.length() > 0) {
                restoreDialogBundle.putString("sidebarFile", dir + sidebarFile);
                restoreDialogBundle.putSerializable("addons", b.getAssignedNewsItem().getAddOns());
            } else {
                Vector<AddOn> addOnList = b.getAssignedNewsItem().getAddOns();
                if (addOnList != null && addOnList.size() > 0) {
                    restoreDialogBundle.putSerializable("addons", addOnList);
                } else
                    restoreDialogBundle.putSerializable("addons", null);
                restoreDialogBundle.putString("sidebarFile", "");
            }
            restoreDialogBundle.putBoolean("tb", true);
            baseJPGViewerActivity.showDialog(DIALOG_JPG_VIEWER_WEBVIEW_ID);
        }
        // Returns the same Bundle the activity now holds, so the caller can keep it to restore the
        // dialog.
        return restoreDialogBundle;
    }

	public IIssue getCurrentIssue() {
		return currentIssue;
	}

	public void setCurrentIssue(IIssue currentIssue) {
		this.currentIssue = currentIssue;
	}

    @Override
    public SmartphoneHorizontalScrollView newSmartphoneHorizontalScrollView(Activity activity) {
        return new SmartphoneHorizontalScrollView(activity);
    }
}
