/*
 * Shows the downloaded issues in a grid. The adapter is built on a background task, because its
 * constructor scans the download directory, and is then attached on the UI thread. Tapping an
 * issue makes it the epaper handler's current issue and opens the page viewer by key. The
 * long-press menu deletes an issue through DeleteAsyncTask, whose callbacks rescan the adapter.
 * The instance is retained across configuration changes, so an adapter built earlier can be
 * attached at once while the new scan runs.
 */
package com.fenlavik.salzburgerwoche;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.IEpaperHandler;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ViewById;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvivex.epaper.model.IIssue;

import java.io.File;

@EFragment(R.layout.tab_my)
public class MyIssuesFragment extends AbstractFragment implements DeleteAsyncTask.DeleteProgressCallback {
	public static final String TAG = "MY_ISSUES";


	@ViewById(R.id.gridView)
	GridView gridView;
	
	MyIssuesAdapter adapter;
	IEpaperHandler epaperHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		epaperHandler = Application.getEpaperHandler();
		// Keeps the fragment, and its adapter field, alive when the activity is recreated.
		setRetainInstance(true);
	}

	@AfterViews
	public void afterViews() {
		registerForContextMenu(gridView);
		// Reattaches the retained adapter so the grid is filled while the fresh scan below runs;
		// on first creation the adapter is still null.
		if (adapter != null) {
			gridView.setAdapter(adapter);
		}

		new AsyncTask<Void, Void, MyIssuesAdapter>() {
			@Override
			protected MyIssuesAdapter doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				File downloadDirectory = Application.getDownloadDirectory();
				return new MyIssuesAdapter(activity, downloadDirectory);
			}

			@Override
			protected void onPostExecute(MyIssuesAdapter result) {
				// Replaces any retained adapter with the freshly scanned one.
				adapter = result;
				gridView.setAdapter(adapter);
			}
		}.execute();
	}

	/**
	 * Auto-delete calls this from its own thread once it has deleted, so the rescan is posted to
	 * the UI thread.
	 */
	@Override
	public void updateData() {
		if (adapter != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					adapter.invalidate();
				}
			});
		}
	}

	@ItemClick(R.id.gridView)
	public void onGridItemClick(IIssue issue) {
		Log.v("MY_ISSUES", "item clicked: " + issue.getKey());
		
		epaperHandler.setCurrentIssue(issue);
		
		// Drops the image loader's in-memory bitmaps before the viewer starts.
		ImageLoader.getInstance().clearMemoryCache();
		
		BaseJPGViewerActivity.startViewer(getActivity(), issue.getKey());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.myissues_context_menu, menu);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.myissues_context_delete) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The context menu info's position indexes the grid's adapter, which gives the
			// long-pressed issue.
			IIssue issue = (IIssue) gridView.getItemAtPosition(info.position);
			new DeleteAsyncTask(getActivity(), this).execute(issue);
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void deleteCanceled() {		
		// Both outcomes rescan the download directory, so the grid matches what is on disk.
		adapter.invalidate();
	}

	@Override
	public void deleteFinished() {
		adapter.invalidate();
	}
}
