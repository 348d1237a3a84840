/*
 * Lists the issues already downloaded under a directory, sorted in reverse of their natural order.
 * A subdirectory counts as an issue only if it contains the page info file. invalidate rescans the
 * directory, re-sorts the list and notifies the grid. getView shows each issue's date and a
 * half-size cover. A freshly inflated cell loads its cover on the calling thread. A recycled cell
 * shows a placeholder and loads on a thread pool, applying the result on the UI thread only if the
 * cell still shows that position.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlavik.salzburgerwoche.util.Utils;
import com.fenlavik.salzburgerwoche.xml.IssueImpl;
import com.selvivex.epaper.model.IIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MyIssuesAdapter extends BaseAdapter {
	public static int thumbWidthDp = 105;
    
    public static int alphaForDarking = 136;

    private final int KEY = 0;

    private Activity ctx;
    private File issueDir;

    /**
     * Rebuilt by each invalidate; getCount and getItem index into it directly.
     */
    private List<IssueImpl> validDirs = new ArrayList<IssueImpl>();

    /**
     * A cached pool creates threads on demand and reuses idle ones for the background cover loads.
     */
    private Executor executor = Executors.newCachedThreadPool();

    private DisplayMetrics metrics;

    public MyIssuesAdapter(Activity ctx, File issueDir) {
        this.ctx = ctx;
        this.issueDir = issueDir;
        // The constructor scans the directory, so callers may build the adapter off the UI thread;
        // notifyDataSetChanged has no observers yet at this point.
        invalidate();
        metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public void invalidate() {
        validDirs.clear();
        for (File dir : issueDir.listFiles(Utils.DIRECTORY_FILE_FILTER)) {
            if (Utils.getFile(dir, IssueImpl.PAGE_INFO_XML) != null) {
                // dir.getParentFile() is issueDir itself, so each issue is built from the base
                // directory plus its folder name.
                validDirs.add(new IssueImpl(dir.getParentFile(), dir.getName()));
            }
        }
        Comparator<IIssue> comparator = Collections.reverseOrder();
		Collections.sort(validDirs, comparator);

        notifyDataSetChanged();
    }

    public int getCount() {
    	Log.e("SalzburgerWoche", "getCount");
        return validDirs.size();
    }

    public Object getItem(int position) {
        return validDirs.get(position);
    }

    /**
     * Ids are list positions, so they change whenever invalidate re-sorts.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public static class ViewHolder {
    	TextView text;
    	ImageView image;
    	ProgressBar bar;
    	int lastPos;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
    	final IIssue issue = (IIssue) getItem(position);
    	final ViewHolder holder;
    	if (convertView == null) {
    		convertView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, null);
    		holder = new ViewHolder();
        	holder.text = (TextView)convertView.findViewById(R.id.grid_text);
        	holder.image = (ImageView)convertView.findViewById(R.id.grid_image);
        	convertView.setTag(holder);

        	Bitmap bmp = at.apa.pdfwlclient.util.Utils.getHalfSizeBitmap(issue.getCoverImage().toString(), metrics.density);
        	checkForNull(holder.image, bmp);        	
    	} else {
        	holder = (ViewHolder) convertView.getTag();
            // Recording the position lets the background load below detect reuse. If the cell is
            // recycled for position 5 and then 9 before the position-5 cover is decoded, lastPos
            // is 9 and that bitmap is dropped.
            holder.lastPos = position;
            holder.image.setImageResource(R.drawable.gridimage);
            	        	
          	// load the cover in the background; only apply it if the view still shows this position
          	executor.execute(new Runnable() {
    			@Override
    			public void run() {
    				final Bitmap bmp = at.apa.pdfwlclient.util.Utils.getHalfSizeBitmap(issue.getCoverImage().toString(), metrics.density);
    				ctx.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if (holder.lastPos == position) {
    							checkForNull(holder.image, bmp);
    						}
    					}
    				});
    			}
    		});
        	
    	}
    	
    	holder.text.setText(issue.getDate());
    	
        return convertView ;
    }
    
	/**
	 * Falls back to the placeholder drawable when the cover could not be decoded.
	 */
	public void checkForNull(ImageView view, Bitmap bmp) {
		if (bmp == null) {
	        view.setImageResource(R.drawable.gridimage);
	    } else {
	    	view.setImageBitmap(bmp);
	    }
    }
}
