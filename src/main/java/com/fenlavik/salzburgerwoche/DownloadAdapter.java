/*
 * Supplies gallery items from a list of maps and fills each item's image from a file cache in
 * downloadDir, fetching missing images on a cached thread pool. The constructor starts a fetch for
 * every entry whose cache file is absent. getView inflates an item, records it under its URL in
 * requestedView through a soft reference, and shows the cached file at once if it exists. When a
 * fetch completes, updateImage runs on the UI thread, finds the recorded view for that URL and
 * replaces its progress bar with the decoded bitmap.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenlavik.salzburgerwoche.util.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadAdapter extends BaseAdapter {

    private static final String TAG = "SalzburgerWoche";
    private View view;
    private Activity ctx;
    private File downloadDir;
    /**
     * Maps an image URL to the item view last inflated for it; the soft reference lets the view be
     * collected, in which case updateImage skips it.
     */
    private HashMap<String, SoftReference<View>> requestedView = new HashMap<String, SoftReference<View>>();
    Executor executor;
    List<? extends Map<String, ?>> data;
    /**
     * Keys each data map is read with: ID must hold a Long, OBJECT the item, IMAGE the image URL
     * string.
     */
    public static final String ID = "ID";
    public static final String OBJECT = "OBJECT";
    public static final String IMAGE = "IMAGE";
    private ImageView reloadImage;

    public DownloadAdapter(Activity ctx, View view, List<? extends Map<String, ?>> data, File downloadDir) {
        executor = Executors.newCachedThreadPool();
        this.ctx = ctx;
        this.data = data;
        this.downloadDir = downloadDir;
        this.view = view;
        download();
    }

    /**
     * Entries whose cache file already exists are skipped; a failed fetch is only logged, so a
     * later call to download requests it again.
     */
    public void download() {
        for (Map<String, ?> map : data) {
            final String url = (String) map.get(IMAGE);
            final File saveName = saveName(url);
            if (!saveName.exists()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            download(url, saveName);
                        }
                        catch (Exception ex) {
                            Log.w(TAG, "Download failed", ex);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position).get(OBJECT);
    }

    @Override
    public long getItemId(int position) {
        // The cast requires a Long under ID; a missing value fails on unboxing.
        return (Long)data.get(position).get(ID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result = convertView;
        // Only a fresh view is set up; a recycled convertView is returned unchanged, keeping
        // whatever image it already shows.
        if (result == null) {
            final String url = (String) data.get(position).get(IMAGE);
            Log.v(TAG, "getView for: " + position + ":" + url);
            result = ctx.getLayoutInflater().inflate(R.layout.gallery_item, null);
            final int width = ctx.getWindowManager().getDefaultDisplay().getWidth();
            // Each item is the screen width less 50 pixels wide and as tall as the view given to
            // the constructor.
            result.setLayoutParams(new Gallery.LayoutParams(width - 50, view.getHeight()));
            requestedView.put(url, new SoftReference<View>(result));

            try {
                File saveName = saveName(url);
                // A file already on disk is shown now; otherwise the fetch started by download()
                // fills the view when it finishes.
                if (saveName.exists()) {
                    Log.v(TAG, "Existing image:" + saveName);
                    updateImage(url, saveName);
                }
            }
            catch (Exception ex) {
                Log.w(TAG, "Updating image failed: ", ex);
            }
        }
        return result;
    }

    /**
     * The cache name comes from Utils.getSha1Filename(url); if that throws, a random UUID name is
     * used instead, which differs on each call.
     */
    private File saveName(final String url) {
        try {
            return new File(downloadDir, Utils.getSha1Filename(url));
        } catch (Exception e) {
            Log.d(TAG, "Creating random cachefile");
            return new File(downloadDir, UUID.randomUUID().toString());
        }
    }

    private void download(final String url, final File saveName) throws Exception {
         executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v(TAG, "Downloading: " + url);
                    Utils.download(url, saveName);
                    // Views may only be touched on the UI thread, so the image update is posted
                    // there.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateImage(url, saveName);
                        }
                    });
                }
                catch(Exception ex) {
                    Log.w(TAG, "Download image failed: " + url, ex);
                }
            }
        });
    }

    private void updateImage(String url, File saveName) {
        try {
            SoftReference<View> reference = requestedView.get(url);
            // No view has been requested for this URL yet; getView loads the file once it is.
            if (reference == null) {
                Log.v(TAG, "WeakReference is null: " + url);
                return;
            }

            View updateView = reference.get();

            if(updateView == null) {
                Log.v(TAG, "View is null: :" + url);
                return;
            }

            Log.v(TAG, "Updating view: " + url);
            Log.v(TAG, "Updating with: " + saveName.toString());
            ImageView image = (ImageView) updateView.findViewById(R.id.gallery_image);
            ProgressBar progress = (ProgressBar) updateView.findViewById(R.id.gallery_progress);
            progress.setEnabled(false);
            progress.setVisibility(View.GONE);

            String filename = saveName.toString();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeFile returns null for a file it cannot decode, which leaves the image empty.
            Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
            image.setImageBitmap(bitmap);
            updateView.invalidate();
        }
        catch(Exception ex) {
            Log.e(TAG, "Download image failed", ex);
        }
    }
}
