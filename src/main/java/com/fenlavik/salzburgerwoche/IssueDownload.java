/*
 * Opens an issue in the JPG viewer, downloading it first when it is not on disk. For a stored
 * issue, startDownload sets it as the current issue and starts the viewer directly. Otherwise it
 * shows a waiting dialog, registers itself as an observer of the download manager, fetches the
 * cover in the background and then asks the manager for the whole issue. The manager's callbacks
 * end the attempt: error shows an alert, issueDownloaded refreshes the issues screen and opens the
 * viewer, and both unregister the observer.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.IDownloadManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import java.io.File;

public class IssueDownload implements IDownloadManager.Observer {

    private Activity forActivity;
    private IDownloadManager downloader;
    /**
     * Replaced on each download start; dismissProgressDialog only closes the last one shown.
     */
    private ProgressDialog progressDialog;
	private IssuesActivity issuesActivity;

    public IssueDownload(IDownloadManager downloader, Activity forActivity, IssuesActivity issuesActivity) {
        this.forActivity = forActivity;
        this.downloader = downloader;
        this.issuesActivity = issuesActivity;
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(forActivity);
        progressDialog.setIcon(R.drawable.icon);
        progressDialog
                .setTitle(R.string.jpg_viewer_waiting_title);
        progressDialog.setMessage(forActivity.getResources().getString(
                R.string.jpg_viewer_waiting_text));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void startDownload(final IIssue issue) {

        if (issue.exists()) {
        	// The cast assumes the activity belongs to this app's Application class; the current
        	// issue is set before the viewer opens with the issue key.
        	Application app = (Application)forActivity.getApplication();
        	app.getEpaperHandler().setCurrentIssue(issue);
            // Drops the image loader's in-memory bitmaps before the viewer starts.
            ImageLoader.getInstance().clearMemoryCache();
            BaseJPGViewerActivity.startViewer(forActivity, issue.getKey());
        } else {
            showProgressDialog();
            // Registered before any download starts, so a failure or completion from downloadIssue
            // reaches this observer.
            downloader.registerObserver(this);

            final File coverImage = issue.getCoverImage();
            // The cover fetch runs on a worker thread, and downloadIssue starts from onPostExecute
            // on the UI thread. A cover failure is reported and ends the attempt, since an issue
            // without its cover does not count as on disk.
            new AsyncTask<Void, Void, Void>() {

                private Exception ex = null;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (!coverImage.exists()) {
                            // Make sure the issue directory exists before downloading the cover
                            issue.getDirectory().mkdirs();
                            downloader.download(issue.getImageUrl(), coverImage);
                        }
                    } catch (Exception ex) {
                        this.ex = ex;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    if (ex != null) {
                        error(issue, ex);
                        return;
                    }

                    try {
                        downloader.downloadIssue(issue);
                    } catch (Exception e) {
                        error(issue, e);
                    }
                }
            }.execute();
        }
    }

    /**
     * Byte and page progress is ignored; the dialog shows a fixed waiting text until
     * issueDownloaded or error.
     */
    @Override
    public void bytesDownloaded(int bytes, IPage page) {
        // do nothing
    }

    /**
     * Also called directly from onPostExecute with the issue as obj; the alert and the
     * unregistering are posted to the UI thread.
     */
    @Override
    public void error(Object obj, Throwable ex) {
        Log.d("SalzburgerWoche", "Download failed", ex);
        progressDialog.dismiss();
        forActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(forActivity).setTitle("Fehler")
                        .setMessage("Herunterladen der Ausgabendetails fehlgeschlagen")
                        .create().show();
                downloader.unRegisterObserver(IssueDownload.this);
            }
        });
    }

    @Override
    public void issueDownloaded(final IIssue issue) {
        Log.v("SalzburgerWoche", "issue downloaded. starting viewer");
        // Unregisters at once, before the UI work is posted, so later manager events are not
        // handled by this object.
        downloader.unRegisterObserver(this);

        forActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                issuesActivity.updateStatus();
            	Application app = (Application)IssueDownload.this.issuesActivity.getApplication();
            	app.getEpaperHandler().setCurrentIssue(issue);
                BaseJPGViewerActivity.startViewer(forActivity, issue.getKey());
            }
        });
    }

    @Override
    public void pageDownloaded(IPage page) {
        // do nothing
    }

    @Override
    public void priorityPageDownloaded(IPage page) {
        // do nothing
    }

}
