/*
 * Builds the thumbnail strip for an issue's pages. The constructor walks every page of every
 * sub-issue and fills two parallel arrays, data with thumbnail files and pages with page objects:
 * style 1 keeps only the first page of each distinct chapter, any other style keeps every page.
 * getView builds a new item with a chapter caption, page number and placeholder image, then on
 * every call decodes the position's thumbnail file and scales it to 120 by 180 density-scaled
 * pixels. usedChapters and chapterPositions, kept across getView calls, limit each chapter caption
 * to the position that first showed it.
 */
package at.apa.pdfwlclient.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.apa.pdfwlclient.Application;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class PageGalleryAdapter extends BaseAdapter {
	private Context ctx;
	/**
	 * Parallel to pages: index i of both arrays belongs to the same gallery position, and getCount
	 * uses this array's length.
	 */
	private File[] data;
	private IPage[] pages;

	/**
	 * Distinct chapter names in the order they are first met while walking the issue.
	 */
	private Vector<String> lastChapters;
	private Vector<String> usedChapters;
	
	/**
	 * Maps a position to the caption it was given, so that position shows the caption again when
	 * its view is rebuilt, even though the chapter is already in usedChapters.
	 */
	private HashMap<Integer, String> chapterPositions;
	private int galleryStyle;
	private HashMap<Integer, Boolean> finishedDownloads = new HashMap<Integer, Boolean>();

    public IIssue issue;

    public PageGalleryAdapter(Context ctx, int galleryStyle, File[] data, IIssue issue)
    {
        this.ctx = ctx;
        this.galleryStyle = galleryStyle;
        usedChapters = new Vector<String>();
        chapterPositions = new HashMap<Integer,String>();

        if (this.galleryStyle == 1) // gallery with small images, one image per chapter listed
        {
        	int count = 0;
        	lastChapters = new Vector<String>();
        	
        	Vector<File> myData = new Vector<File>();
        	Vector<IPage> myPages = new Vector<IPage>(issue.getNumberOfPages());
            for (ISubIssue subIssue : issue.getSubIssues())
            {
                for (IPage page : subIssue.getPages())
                {
                    // Example: pages with chapters A, A, B, A give two entries, the first page (A)
                    // and the third (B); the other A pages are skipped because A is already
                    // listed.
                    if(!lastChapters.contains(page.getChapter()))
                    {
                    	myData.add(page.getThumbnail());
                    	lastChapters.add(page.getChapter());
                    	count++;
                    	myPages.add(page);
                    }
                }
            }            
            
            // The vectors are copied into arrays so getCount, getItem and getView can index them
            // directly.
            this.data = new File[myData.size()];
            
            int i = 0;
            for(File f : myData)
            {
            	this.data[i] = f;
            	i++;
            }
            
            i = 0;
            pages = new IPage[myPages.size()];
            for(IPage p : myPages)
            {
            	pages[i] = p; 
        		i++;
            }
        }
        else // show all pages
        {
        	int i = 0;
        	lastChapters = new Vector<String>();
        	
        	// Both arrays are sized by getNumberOfPages, so the sub-issues together must hold no
        	// more pages than that count or the index i runs past the array end.
        	pages = new IPage[issue.getNumberOfPages()];        	
        	this.data = new File[issue.getNumberOfPages()];
            for (ISubIssue subIssue : issue.getSubIssues())
            {
                for (IPage page : subIssue.getPages())
                {
                	pages[i] = page;
                	this.data[i] = page.getThumbnail();
                	i++;

                    if(!lastChapters.contains(page.getChapter()))
                    	lastChapters.add(page.getChapter());
                }
            }    
        }
	}
    
	public int getCount() {
		return data.length;
	}

	public Object getItem(int position) {
		return data[position];
	}

	public long getItemId(int position) {
		return position;
	}

    public IPage getPageForSubIssue(int position) {
        return pages[position];
    }

	/**
	 * Synchronized so the shared usedChapters and chapterPositions are not changed by two calls at
	 * once on this adapter.
	 */
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (LinearLayout)layoutInflater.inflate(R.layout.jpg_viewer_gallery_item, null);

			TextView captionView = (TextView) view.findViewById(R.id.captionTextView);
            TextView numberView = (TextView) view.findViewById(R.id.numberTextView);

            captionView.setText("");
            
			String chapter = pages[position].getChapter();
			// In style 1 every entry is already a distinct chapter, so each item gets its caption
			// without the bookkeeping below.
			if (galleryStyle == 1) {
				if (pages.length > position && chapter != null)
                    captionView.setText(" " + chapter + " ");
			}
            else {
                if(position < pages.length && chapter != null)
                {
                    // Example: positions 0 and 1 both in chapter Sport: position 0 gets the
                    // caption and records 0 to Sport; position 1 finds Sport used and no entry of
                    // its own, so it stays blank; if position 0 is built again, its recorded entry
                    // brings the caption back.
                    if(!usedChapters.contains(chapter) || (chapterPositions.containsKey(position) && chapterPositions.get(position).equals(chapter)))
                    {
                        captionView.setText(" " + chapter + " ");

                        if(!usedChapters.contains(chapter))
                            usedChapters.add(chapter);

                        chapterPositions.put(position,chapter);
                    }
                }
			}

            if(pages.length > position && pages[position].getNumber() != null)
            {
                // Ad pages show a single space instead of their page number.
                if(!pages[position].isAdPage())
                    numberView.setText(pages[position].getNumber());
                else
                    numberView.setText(" ");
            }

			ImageView image = (ImageView) view.findViewById(R.id.thumbnailView);
			// set scaletype
			image.setScaleType(ScaleType.FIT_XY);

			image.setImageResource(R.drawable.thumbnail);


			image.setBackgroundColor(android.graphics.Color.BLACK);
			// Marked as not downloaded until a thumbnail is decoded below.
			image.setTag(R.id.image_downloaded, false);

		} else {
			view = (LinearLayout) convertView;
		}

		// Runs for new and reused views alike, so a recycled view gets the thumbnail of its
		// current position.
		File thumbnailFile = data[position];
			try {
				FileInputStream is = new FileInputStream(thumbnailFile);

				Bitmap bitmap = BitmapFactory.decodeStream(is);
				
				is.close();
				
				// decodeStream returns null when the file holds no decodable image; then the
				// placeholder, or on a reused view its earlier bitmap, stays in place.
				if(bitmap != null)
				{
					
					float density = Application.density();
					
					// Example: at density 1.5 the thumbnail becomes 180 by 270 pixels.
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(120 * density), Math.round(180 * density),true);
					
					((ImageView) (view.findViewById(R.id.thumbnailView))).setImageBitmap(scaled);
					view.setTag(R.id.image_downloaded, true);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 

		return view;

	}

}
