/*
 * Supplies the item views for a gallery of full-size pictures, one per entry of the Picture vector
 * given to the constructor. getView inflates a new item layout or reuses one, loads the picture's
 * file into an image stretched to fill the item, and puts the trimmed caption into a scroll view
 * pinned to the bottom. The caption's size and visibility come from showText, scrollViewWidth and
 * scrollViewHeight, which are read on every getView call, so the setters affect items built after
 * they are called.
 */
package at.apa.pdfwlclient.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;

import at.apa.pdfwlclient.data.Picture;

import com.selvivex.epaper.R;

import java.util.Vector;

public class ImageAdapterGalleryDialog extends BaseAdapter
{
	int mGalleryItemBackground;
	private Context mContext;
	private boolean showText;
	private int scrollViewHeight;
	private int scrollViewWidth;
	/**
	 * Held by reference from the constructor, not copied; getCount and getView read it on each
	 * call.
	 */
	private Vector<Picture> pictures;
	
	public ImageAdapterGalleryDialog(Context c, Vector<Picture> p)
	{
		mContext = c;
		pictures = p;
	}

	public int getCount()
	{
		return pictures.size();
	}

	public Object getItem(int position)
	{
		// Returns the position itself rather than the Picture, so callers get an Integer here.
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only a new view is inflated; a reused convertView keeps its hierarchy, and every
			// setting below is applied again so no value from its old position survives.
			v = inflater.inflate(R.layout.jpg_viewer_gallery_dialog_item, null);
		}

		ImageView i = (ImageView) v.findViewById(R.id.dialog_gallery_image);

		// The stored path is turned into a file URI by prefixing the file scheme.
		i.setImageURI(Uri.parse("file://" + pictures.get(position).path));
		
		i.setBackgroundColor(android.graphics.Color.BLACK);
		
		v.setLayoutParams(new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		i.setScaleType(ScaleType.FIT_XY);
		i.setAdjustViewBounds(true);
		
		FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imgParams.gravity = Gravity.CENTER_VERTICAL;
		i.setLayoutParams(imgParams);
				
		// Trimmed so a caption made only of whitespace counts as empty in the visibility check
		// below.
		String text =  pictures.get(position).text.trim();
		
		TextView textView = (TextView)v.findViewById(R.id.dialog_gallery_text);
		textView.setText(text);		
		
		ScrollView scrollView = (ScrollView)v.findViewById(R.id.dialog_gallery_scroll_view);
		// Width and height stay 0 until their setters are called, since int fields default to
		// zero.
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(scrollViewWidth, scrollViewHeight, Gravity.BOTTOM));		
		
		// The caption is shown only when showText is on and the trimmed text is not empty; GONE
		// rather than INVISIBLE lets the layout drop its space.
		if(showText && text.length() > 0)
			scrollView.setVisibility(View.VISIBLE);
		else
			scrollView.setVisibility(View.GONE);
		
		return v;
	}
	
	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	public boolean isShowText() {
		return showText;
	}

	public void setScrollViewHeight(int scrollViewHeight) {
		this.scrollViewHeight = scrollViewHeight;
	}

	public int getScrollViewHeight() {
		return scrollViewHeight;
	}

	public void setScrollViewWidth(int scrollViewWidth) {
		this.scrollViewWidth = scrollViewWidth;
	}

	public int getScrollViewWidth() {
		return scrollViewWidth;
	}
}
