/*
 * Logs the action, categories, data string and last path segment of the intent that started this
 * activity, then builds an "at.apa.pdfwlclient.SHOW" intent for a fixed issue URI. The intent is
 * turned into a URI string and shown as a link in a WebView, which is the whole content view.
 */
package at.apa.pdfwlclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Set;

public class OptInTest extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("TailoredEpaper", "onCreate started");
		
		TextView tv = new TextView(this);
		Intent calledIntent = getIntent();
		Log.v("TailoredEpaper", "Action:" + calledIntent.getAction());
		// getCategories() can return null when the intent has no categories, so the loop is
		// guarded.
		Set<String> cats = calledIntent.getCategories();
		if (cats != null)
			for (String c : cats)
				Log.v("TailoredEpaper", "Category:" + c);
		Log.v("TailoredEpaper", "Data: " + calledIntent.getDataString());
		// Without data there is no Uri, and getLastPathSegment() would be called on null.
		if (calledIntent.getData() != null)
			Log.v("TailoredEpaper", "LastPathElement: " + calledIntent.getData().getLastPathSegment());
		
		Intent i = new Intent();
		i.setAction("at.apa.pdfwlclient.SHOW");
		i.setDataAndType(Uri.parse("issue://WXYZ/3701"), "text/plain");
		// toUri(0) turns action, data and type into one string, so the intent can be used as a
		// link target.
		String uri = i.toUri(0);
		Log.v("TailoredEpaper", "Intent: " + uri);
		tv.setText(uri);
		
		String html = "<a href=\"" + uri + "\">Link wieder hier her</a>";
		WebView wv = new WebView(this);
		wv.loadData(html, "text/html", "utf-8");
		
		setContentView(wv);
		
	}
	
}
