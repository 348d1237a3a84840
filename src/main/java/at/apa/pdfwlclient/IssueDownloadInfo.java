package at.apa.pdfwlclient;

import android.app.Dialog;
import android.view.View;

import java.io.Serializable;

/**
 * Utility class that is used to associate differnt elements of a certain on-shelf issue.
 */
public class IssueDownloadInfo implements Serializable {

    private static final long serialVersionUID = -5626978632508140767L;

    /**
     * ID of a certain issue (pid)
     */
    public long issueId;

    /**
     * List of overlay, progress bar and button views (cover)
     */
    public View[] progressViewer;

    /**
     * Dummy dialog that is suppressed as soon as download starts.
     */
    public Dialog dialogToDismiss;

    /**
     * Free memory required to save the current issue.
     */
    public long requiredSize;

    /**
     * Position in array
     */
    public int position;

    /**
     * Constructor of class
     *
     * @param xIssueId        pid of issue.
     * @param xProgressViewer Array of cover, progress bar, overlay and buy button.
     * @param xDialog         Reference to modal dialog (needed for dismissal).
     * @param xRequiredSize   Free memory that is needed to handle the current issue.
     * @param xPosition       position in array
     */
    public IssueDownloadInfo(long xIssueId, View[] xProgressViewer, Dialog xDialog, long xRequiredSize, int xPosition) {
        issueId = xIssueId;
        progressViewer = xProgressViewer;
        dialogToDismiss = xDialog;
        requiredSize = xRequiredSize;
        position = xPosition;
    }

    /**
     * Alternative constructor of class (used when a certain issue won't be downloaded).
     *
     * @param xIssueId pid of intended issue.
     */
    public IssueDownloadInfo(int xIssueId) {
        issueId = xIssueId;
    }
}
