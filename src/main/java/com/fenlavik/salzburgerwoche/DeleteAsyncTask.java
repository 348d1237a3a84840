/*
 * Deletes the directories of the given issues on a background thread while a progress dialog names
 * the issue being removed, then reports to a DeleteProgressCallback. The dialog is created and
 * shown in the constructor, before execute is called, and cancelling it both cancels the task and
 * calls deleteCanceled. After a normal run, onPostExecute closes the dialog, calls deleteFinished
 * and then shows any stored error in an alert.
 */
package com.fenlavik.salzburgerwoche;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.fenlavik.salzburgerwoche.util.Utils;
import com.selvivex.epaper.model.IIssue;

public class DeleteAsyncTask extends AsyncTask<IIssue, String, Void> {

    /**
     * deleteCanceled comes from the dialog's cancel listener and deleteFinished from
     * onPostExecute, which AsyncTask skips for a cancelled task.
     */
    public static interface DeleteProgressCallback {
        public void deleteFinished();
        public void deleteCanceled();
    }

    private MyIssuesAdapter adapter;
    private int countIssues;
    private Context ctx;
    private Exception ex = null;
    private ProgressDialog progressDialog;
    private DeleteProgressCallback deleteProgressCallback;

    public DeleteAsyncTask(Context ctx, DeleteProgressCallback deleteProgress) {
        this.ctx = ctx;
        this.deleteProgressCallback = deleteProgress;
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setIcon(R.drawable.icon);
        progressDialog.setTitle(R.string.delete_issues_title);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(false) does not interrupt the worker; the loop checks the flag before
                // each issue, so a directory already being deleted is finished first.
                DeleteAsyncTask.this.cancel(false);
                deleteProgressCallback.deleteCanceled();
            }
        });
    }

    @Override
    protected Void doInBackground(IIssue... params) {
        try {
            Log.v("SalzburgerWoche", "Starting deleting issues: " + params.length);
            countIssues = params.length;
            for (IIssue iIssue : params) {
                if(isCancelled())
                    return null;
                publishProgress(iIssue.getRegion() + " " + iIssue.getDate());
                Utils.delete(iIssue.getDirectory());
                // Pauses one second after each deletion, so deleting three issues takes at least
                // three seconds.
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            // The first failure ends the loop, so later issues stay on disk; the exception is kept
            // for onPostExecute to show.
            this.ex = ex;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        progressDialog.setMessage(ctx.getResources().getString(R.string.delete) + " " + values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        deleteProgressCallback.deleteFinished();

        if (ex != null) {
            Log.w("SalzburgerWoche", "Deleting issues failed", ex);
            new AlertDialog.Builder(ctx).setTitle("Fehler").setMessage(ex.getMessage()).create().show();
        }
    }
}
