/*
 * Shows an addon's pictures in a swipe gallery, either as a themed dialog, optionally full screen,
 * or in place at given coordinates with a transparent theme. init inflates the layout before
 * super.init, then downloads the addon in an AsyncTask while a progress bar is shown. On success
 * the pictures fill an ImageAdapterGalleryDialog sized from the real dialog size; on failure the
 * dialog closes with a download error. Tapping an item toggles captions through showText, which
 * the listener and adapter share. Non-in-place dialogs save the addon under key "a" and restore it
 * in onCreate, while in-place ones close on save.
 */
package at.apa.pdfwlclient.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import at.apa.pdfwlclient.AbstractEpaperHandler;
import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.adapters.ImageAdapterGalleryDialog;
import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.data.Picture;
import at.apa.pdfwlclient.views.SelviVexSwipeGallery;

import com.selvivex.epaper.R;

import java.util.Vector;

/**
 * The Class JpgViewerGalleryDialog.
 */
public class JpgViewerGalleryDialog extends JpgViewerDialog {

    /**
     * The Constant TAG.
     */
    private static final String TAG = JpgViewerGalleryDialog.class.getName();

    /**
     * The Constant PROC_HEIGHT.
     */
    public static final float PROC_HEIGHT = 0.3f;

    /**
     * The application.
     */
    private Application application;

    /**
     * The image adapter.
     */
    private ImageAdapterGalleryDialog imageAdapter;

    /**
     * The addon object.
     */
    protected AddOn addon;

    /**
     * The m gallery view.
     */
    private SelviVexSwipeGallery mGalleryView;

    /**
     * The progress.
     */
    private ProgressBar progress;

    /**
     * The show text.
     */
    private boolean showText = true;

    /**
     * Instantiates a new gallery dialog.
     *
     * @param context the context
     * @param addOn   the add on
     */
    public JpgViewerGalleryDialog(Context context, AddOn addOn, Boolean fullScreen) {
        super(context, true, false, android.R.style.Theme_Dialog);
        dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_GALLERY_ID;
        this.addon = addOn;
        this.fullScreen = fullScreen;
    }

    /**
     * Instantiates a new gallery dialog.
     *
     * @param activity the activity
     * @param x        the x
     * @param y        the y
     * @param h        the h
     * @param w        the w
     * @param addOn    the add on
     */
    public JpgViewerGalleryDialog(Activity activity, int x, int y, int h, int w, AddOn addOn) {
        super(activity, x, y, h, w, false, true, R.style.Theme_Transparent);
        dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_GALLERY_INPLACE_ID;
        this.addon = addOn;
    }

    @Override
    public final void init() {
        // Requires the context to be an Activity, or the cast fails.
        application = (Application) ((Activity) context).getApplication();
        LayoutInflater factory = LayoutInflater.from(context);
        view = factory.inflate(R.layout.jpg_viewer_gallery_dialog, null);

        super.init();

        mGalleryView = (SelviVexSwipeGallery) findViewById(R.id.gallery_dialog);

        // Each tap flips showText, passes the same value to the adapter and redraws the items, so
        // captions alternate between shown and hidden.
        mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (showText) {
                    showText = false;
                    imageAdapter.setShowText(false);
                } else {
                    showText = true;
                    imageAdapter.setShowText(true);

                }
                imageAdapter.notifyDataSetChanged();
            }
        });

        progress = (ProgressBar) findViewById(R.id.dialog_progress);
        progress.setVisibility(View.VISIBLE);

        // doInBackground runs off the UI thread; onPostExecute runs on the UI thread and is the
        // only place the views are changed.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            private Exception ex;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Application.getDownloadManager().downloadAddon(addon);
                } catch (Exception e) {
                    // The exception is stored for onPostExecute, which then closes the dialog and
                    // reports the error instead of showing the gallery.
                    ex = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (ex != null) {
                    killMeWithDownloadError();
                    return;
                }

                try {
                    progress.setVisibility(View.GONE);
                    mGalleryView.setVisibility(View.VISIBLE);

                    Vector<Picture> pictures = addon.getPictures();
                    // With a null or empty picture list the gallery is made visible but gets no
                    // adapter.
                    if (pictures != null && pictures.size() > 0) {
                        imageAdapter = new ImageAdapterGalleryDialog(context, pictures);
                        imageAdapter.setScrollViewHeight((int) Math.ceil((getRealHeight() * PROC_HEIGHT)));
                        imageAdapter.setScrollViewWidth(getRealWidth());
                        imageAdapter.setShowText(showText);
                        mGalleryView.setAdapter(imageAdapter);
                    }
                    super.onPostExecute(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "####onCreate gallery dialog####");

        // Reads the addon under key "a", the same key onSaveInstanceState writes, before the base
        // class creates the dialog.
        if (savedInstanceState != null) {
            addon = (AddOn) savedInstanceState.getSerializable("a");
            Log.v(TAG, "####onCreate gallery restored####");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // In-place dialogs close and return null so they are not restored; others keep the addon
        // in the bundle.
        if (inplace) {
            killMe();
            bundle = null;
        } else {
            bundle.putSerializable("a", addon);
        }
        return bundle;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Dialog#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
