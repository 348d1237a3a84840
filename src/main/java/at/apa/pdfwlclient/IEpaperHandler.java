package at.apa.pdfwlclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import at.apa.pdfwlclient.dialog.DialogPositionObject;
import at.apa.pdfwlclient.views.SmartphoneHorizontalScrollView;

import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.Kiosk;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Public interface of the epaper framework. App has to implement this interface in an Activity.
 */
public interface IEpaperHandler {

    /**
     * Default onCreateDialog method - call this method on top of onCreateDialog implementation in your subclass.
     * Handling of Dialogs is controlled by this class. You can overwrite this method to change
     * Dialog behavior, but not recommended.
     */
    Dialog onCreateDialog(Activity context, Bundle bundle, int id);

    /**
     * Call onStart of DownloadManager.
     */
    void startDownloadManger();

    /**
     * Call onStop of DownloadManager.
     */
    void stopDownloadManager();

    /**
     * Shows the given article block.
     *
     * @param context        Current viewer activity.
     * @param position       DialogPositionObject.
     * @param issue          Issue of the article.
     * @param page           Page of the article.
     * @param block          Block of the article.
     * @return Bundle
     */
    Bundle showArticle(BaseJPGViewerActivity context, DialogPositionObject position, IIssue issue, IPage page, Block block);

    /**
     * Get current issue object.
     *
     * @return current IIssue only {@code null} when leaving shelf.
     */
    IIssue getCurrentIssue();

    /**
     * Set application wide current issue object.
     *
     * @param xCurrentIssue Issue or {@code null} when leaving shelf.
     */
    void setCurrentIssue(IIssue xCurrentIssue);

    /**
     * Returns all issues of current kiosk.
     *
     * @return  List&lt;IIssue&gt; containing all issues.
     */
    List<IIssue> getIssues();

    /**
     * Create new empty IIssue based on arbitrary date.
     * @param date Date of issue.
     * @return New IIssue instance.
     */
    IIssue createIssue(Date date);

    /**
     * Create new empty IIssue based on data from local storage.
     * @param issueZip local zip file within signed PDF container.
     * @param htmlBasedUrlPrefix prefix of zip file (basically kiosk.htmlBasedUrlPrefix)
     * @return New IIssue instance or null if kiosk data does not match.
     */
    IIssue createIssue(File issueZip, String htmlBasedUrlPrefix);

    /**
     * Get current kiosk object.
     * @return Current Kiosk object.
     */
    Kiosk getKiosk() throws Exception;

    /**
     * Reload current kiosk.
     * @return New Kiosk object.
     */
    Kiosk reloadKiosk() throws Exception;

    /**
     * @return Instance to DownloadManager.
     */
    IDownloadManager getDownloadManager();

    /**
     * Returns a Bitmap that is loaded from local resources.
     *
     * @param xName       Resource name (e.g. settings).
     * @param xResId      Resource Id of source Bitmap.
     * @param xDensity    Device density.
     * @param xRatio      Ratio that will be applied to width and height.
     * @return New Bitmap instance or null on error.
     */
    Bitmap getIcon(String xName, int xResId, int xDensity, float xRatio);

    void openSettings(Context context);

    /**
     * Returns new SmartphoneHorizontalScrollView to support cross-page navigation.
     * @param xActivity Parent activity.
     * @return New SmartphoneHorizontalScrollView instance.
     */
     SmartphoneHorizontalScrollView newSmartphoneHorizontalScrollView(Activity xActivity);

}
