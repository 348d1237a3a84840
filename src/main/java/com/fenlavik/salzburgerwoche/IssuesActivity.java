/*
 * Shows the issues of one magazine: a loaded feed is sorted newest first, the newest issue becomes
 * the large cover, and the rest fill a grid whose height is set from the screen width. Work runs
 * in a chain of AsyncTasks. updateData downloads the feed and sets cachedIssues. setUI sorts it
 * and removes latestIssue. A second task builds the adapter, and useAdapter lays out the grid and
 * loads the cover. onCreate also picks a banner code from the magazine title and loads the ad
 * page. cachedIssues and latestIssue are the state shared by these steps, by onResume's refresh
 * and by the click handlers.
 */
package com.fenlavik.salzburgerwoche;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import at.apa.pdfwlclient.IDownloadManager;
import at.apa.pdfwlclient.util.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.Magazine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@EActivity
public class IssuesActivity extends AbstractActivity {

	static final String TAG = "SalzburgerWoche";

	private IDownloadManager downloader;
	private WebView adWebView;

	private ImageView coverImage;

	private FrameLayout coverImageFrame;
	private ProgressBar coverImageProgressBar;
	
	Application app;
	
	private TextView latestDate;
	private GridView gridView;
	private View rootView;
	
	/**
	 * Filled from the intent extra named "magazine" that start puts in; onCreate reads its title
	 * and updateData its feed URL.
	 */
	@Extra Magazine magazine;

	public static final String ISSUE_FEED = "ISSUE_FEED";
	
	private IIssue latestIssue;
	/**
	 * Null until the first feed download succeeds; after setUI it no longer contains latestIssue.
	 */
	private List<? extends IIssue> cachedIssues;
	
	public static void start(Context ctx, Magazine m) {
		Intent i = new Intent(ctx, IssuesActivity_.class);
		i.putExtra("magazine", m);
		ctx.startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSupportActionBar();
		bar.setTitle(magazine.getTitle());
		bar.setDisplayHomeAsUpEnabled(true);
		
		app = (Application) getApplication();
		downloader = app.getDownloadManager();
		
		Log.d(TAG, "Creating IssuesTab:" + this.hashCode());

		rootView = getLayoutInflater().inflate(R.layout.tab_issues, null);
		setContentView(rootView);

		coverImage = (ImageView) findViewById(R.id.issue_coverImage);
		coverImageFrame = (FrameLayout) findViewById(R.id.issue_coverImage_frame);
		coverImageProgressBar = (ProgressBar) findViewById(R.id.issue_coverImage_progress);

		adWebView = (WebView) findViewById(R.id.adWebView);
		
		latestDate = (TextView) findViewById(R.id.issue_latest);
		gridView = (GridView) findViewById(R.id.issue_gridView);
		
		updateData();
		
		setupAdWebView(adWebView);

		String title = magazine.getTitle();
		String taCode = null;
		
		// Each of the six regional titles gets its own banner code, and any other title falls back
		// to the kiosk code; the code is then formatted into the banner URL string resource.
		if (title.equals("Tennengauer Nachrichten")) {
            		taCode = getString(R.string.taBannerCodeTennengau);
		} else if (title.equals("Lungauer Nachrichten")) {
			taCode = getString(R.string.taBannerCodeLungau);
		} else if (title.equals("Pinzgauer Nachrichten")) {
			taCode = getString(R.string.taBannerCodePinzgau);
		} else if (title.equals("Pongauer Nachrichten")) {
			taCode = getString(R.string.taBannerCodePongau);
		} else if (title.equals("Stadt Nachrichten")) {
			taCode = getString(R.string.taBannerCodeStadt);
		} else if (title.equals("Flachgauer Nachrichten")) {
			taCode = getString(R.string.taBannerCodeFlachgau);	
		} else {
			taCode = getString(R.string.taBannerCodeKiosk);		
		}
		
		String s = getString(R.string.taBannerUrl, taCode);
		Log.d(TAG, "URL: " + s);
		adWebView.loadUrl(s);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		updateData();
	}

	/**
	 * A failed download logs and returns null, and onPostExecute then leaves cachedIssues and the
	 * UI as they were.
	 */
	public void updateData() {
		new AsyncTask<Void, Void, List<? extends IIssue>>() {
			@Override
			protected List<? extends IIssue> doInBackground(Void... params) {
				List<? extends IIssue> issues;
				try {
					issues = app.getDownloadManager()
							       .downloadMagazine(magazine.getFeedUrl());
				} catch (Exception ex) {
					Log.v(TAG, "Updating data failed", ex);
					issues = null;
				}
				return issues;
			}

			@Override
			protected void onPostExecute(List<? extends IIssue> result) {
				if (result != null) {
					cachedIssues = result;
					setUI();
				}
			}
		}.execute();
	}
	
	private void setUI() {
		try {
			// Reverse of IIssue's natural ordering, so the first element after sorting is the
			// newest issue, which the cover shows.
			Comparator<IIssue> comparator = Collections.reverseOrder();
			Collections.sort(cachedIssues, comparator);

			// An empty feed makes remove(0) throw. The catch below then makes the cover open the
			// no-connection dialog instead of an issue.
			latestIssue = cachedIssues.remove(0);
			latestDate.setText(latestIssue.getDate());

			new AsyncTask<Void, Void, SimpleAdapter>() {
				@Override
				protected SimpleAdapter doInBackground(Void... params) {
					return createAdapter(IssuesActivity.this.cachedIssues);
				}

				@Override
				protected void onPostExecute(SimpleAdapter adapter) {
					// The adapter is built off the UI thread, so the activity may have finished by
					// now; in that case the result is dropped.
					if (!IssuesActivity.this.isFinishing()) {
						useAdapter(adapter);
					}
				}
			}.execute();
		} catch (Exception ex) {
			coverImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                showNoInternetConnectionDialog();
				}
			});
		}
	}

	private void useAdapter(SimpleAdapter adapter) {

		String imageUrl = latestIssue.getImageUrl();

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		gridView.setAdapter(adapter);

		// get total number items on grid
		int count = adapter.getCount();
		Log.v(TAG, "calculating for " + count + " items.");

		// calculate layout properties of grid
		float dp = metrics.density;
		
		// Each grid cell is taken as 130 dp square. For example, 1080 px wide at density 3 gives
		// floor(1080 / 390) = 2 columns.
		int cols = (int) Math.floor((double) metrics.widthPixels / (130.0f * dp));
		Log.v(TAG, "calculated " + cols + " columns.");
		
		// Continuing the example, 7 items in 2 columns give ceil(3.5) = 4 rows.
		int rows = (int) Math.ceil((double) count / (double) cols);
		Log.v(TAG, "calculated " + rows + " rows.");
		
		// The grid gets a fixed pixel height of all its rows, e.g. 3 * 130 * 4 = 1560 px, so it
		// shows every cell without scrolling on its own.
		int h = (int) (dp * 130.0f * rows);
		Log.v(TAG, "Grid-height:" + h);

		// calculating layout params and apply them to grid
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				h);
		gridView.setLayoutParams(params);

		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
				// The "OBJECT" key is the IIssue that createAdapter stored in each row map.
				IIssue issue = (IIssue) map.get("OBJECT");

				handleIssueClick(issue);
			}
		});

		setupCoverImage();
		updateCoverImage(imageUrl);

		// This will trigger relayout!!!
		rootView.requestLayout();
	}

	/**
	 * Runs on a background thread from setUI and on the UI thread from updateStatus. Each row map
	 * keeps the issue under "OBJECT" for clicks. Only "text", "IMAGE" and "exists" are bound to
	 * the item layout's views, in the same order as the ids in "to". A null list gives an empty
	 * adapter.
	 */
	private SimpleAdapter createAdapter(List<? extends IIssue> issues) {
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();

		if (issues != null) {
			for (IIssue i : issues) {
				HashMap<String, Object> e = new HashMap<String, Object>();
				e.put("text", i.getDate());
				e.put("IMAGE", i.getImageUrl());
				e.put("OBJECT", i);
				e.put("exists", i.exists());

				entries.add(e);
			}
		}

		String[] from = {"text", "IMAGE", "exists"};
		int[] to = new int[] { R.id.grid_text, R.id.grid_image, R.id.grid_grey_frame };

		SimpleAdapter adapter = new SimpleAdapter(this, entries, R.layout.grid_item, from, to);

		File cache = app.getCacheDirectory();
		GreyedViewBinder binder = new GreyedViewBinder(this, entries, cache);
		adapter.setViewBinder(binder);
		
		return adapter;
	}

	/**
	 * The cache directory is cleared before the feed is fetched again.
	 */
	public void reload() {
		Application.clearCacheDirectory();
		
		updateData();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	updateStatus();
    }
    
	/**
	 * Runs on each resume. The grid is rebuilt from the current cachedIssues so each exists()
	 * value is read again, and the cover's grey overlay is updated. Before the first successful
	 * load it does nothing.
	 */
	public void updateStatus() {
		if (cachedIssues != null) {
			SimpleAdapter adapter = createAdapter(cachedIssues);
			gridView.setAdapter(adapter);
			
			Log.v(TAG, "IssuesActivity.updateStatus() called");
			
			checkExistsCoverImage();
			gridView.invalidate();
		}
	}

	private void checkExistsCoverImage() {
		// A cover whose issue exists() has no overlay, and so does no issue at all; otherwise
		// Utils puts a grey foreground on the frame.
		if ((latestIssue == null) || latestIssue.exists()) {
			coverImageFrame.setForeground(null);
		} else {
			Utils.setGreyForgroundFrameLayout(coverImageFrame);			
		}
	}

	private void setupCoverImage() {
		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleIssueClick(latestIssue);
			}
		});
	}

	private void handleIssueClick(IIssue issue) {
		// A tap is only blocked when the downloader is busy with an issue of a different key. In
		// that case the dialog's "Ja" stops all downloads without starting the tapped issue.
		// Tapping the issue already being downloaded, or any issue while idle, goes to
		// IssueDownload.
		if (downloader.isWorking()
		    && !downloader.getLastIssue().getKey().equals(issue.getKey())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.cancel_download)
				.setCancelable(false)
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						downloader.stopDownloads();
					}
				})
				.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.setTitle("Achtung");
			alert.setIcon(R.drawable.icon);
			alert.show();
		} else {
			new IssueDownload(downloader, this, this).startDownload(issue);
		}
	}

	private void updateCoverImage(String imageUrl) {

		AsyncTask<String, Void, Drawable> coverTask = new AsyncTask<String, Void, Drawable>() {
			@Override
			protected void onPreExecute() {
				coverImageProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Drawable doInBackground(String... params) {
				Drawable d;
				String url = params[0]; 
				try {
					// A cached file is decoded directly; otherwise the image is downloaded first.
					// Any failure yields a null drawable, which clears the cover image in
					// onPostExecute.
					File f = downloader.getCacheFile(url);
					if (f.exists()) {
						d = Drawable.createFromPath(f.getAbsolutePath());						
					} else {
						f = downloader.download(url);
						d = Drawable.createFromPath(f.getAbsolutePath());
					}
				} catch (Exception e) {
					Log.d(TAG, "Loading cover image failed", e);
					d = null;
				}
				return d;
			}

			@Override
			protected void onPostExecute(Drawable result) {
				super.onPostExecute(result);

				coverImageProgressBar.setVisibility(View.GONE);
				coverImage.setImageDrawable(result);
				// The grey overlay is checked again once the image is set.
				checkExistsCoverImage();
			}
		};
		coverTask.execute(imageUrl);
	}
}
