/*
 * Builds the main screen's action-bar tabs and loads the kiosk feed on a background task. The
 * result is kept in the kiosk field, which fragments read through getKiosk(). Tablets get two tabs
 * and phones three. After each download or reload, the activity pushes the new data into every
 * attached fragment it finds by tag. On start it also runs a background pass that deletes
 * downloaded issues by the age and count limits in the default shared preferences, then asks the
 * my-issues fragment to rescan. If the kiosk cannot be loaded, a dialog lets the user retry or
 * jump to the my-issues tab.
 */
package com.fenlavik.salzburgerwoche;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.res.BooleanRes;
import com.fenlavik.salzburgerwoche.util.TabListener;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.Kiosk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

@EActivity(R.layout.activity_main)
public class MainActivity extends AbstractActivity implements MainAbstractFragment.MainHandling{
	/**
	 * Resource flag that picks two tabs instead of three, which also changes the index of the
	 * my-issues tab.
	 */
	@BooleanRes(R.bool.isTablet)
	boolean isTablet;
	
	/**
	 * Null until the first download task finishes, and set back to null whenever downloadKiosk
	 * fails.
	 */
	Kiosk kiosk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if (isTablet) {
			bar.addTab(bar.newTab().setText("Alle Ausgaben").setTabListener(new TabListener<MainFragment>(this, MainFragment.TAG, MainFragment_.class)));
			bar.addTab(bar.newTab().setText("Meine Ausgaben").setTabListener(new TabListener<MyIssuesFragment>(this, MyIssuesFragment.TAG, MyIssuesFragment_.class)));
		} else {
			bar.addTab(bar.newTab().setText("Ausgaben").setTabListener(new TabListener<AusgabenFragment>(this, AusgabenFragment.TAG, AusgabenFragment_.class)));
			bar.addTab(bar.newTab().setText("Specials").setTabListener(new TabListener<SpecialsFragment>(this, SpecialsFragment.TAG, SpecialsFragment_.class)));
			bar.addTab(bar.newTab().setText("Meine").setTabListener(new TabListener<MyIssuesFragment>(this, MyIssuesFragment.TAG, MyIssuesFragment_.class)));
		}
		bar.setTitle("S A L Z B U R G E R   W O C H E");
		
		// Both calls only start background work and return at once, so the tabs appear before any
		// data arrives.
		downloadKiosk();
		deleteIssues();
	}

	@AfterViews
	public void afterViews() {	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores the selected tab's index so onRestoreInstanceState can select it again; the key
		// must match the one read there.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			// Falls back to the first tab when no index was stored.
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		}
	}
	
	@Override
	public void reload() {
	}

	@Override
	public void showNoInternetConnectionDialog() {
		// Shown from downloadKiosk's onPostExecute when the result is null. Retry starts a fresh
		// downloadKiosk, which again uses the download manager's kiosk first if it has one.
		new AlertDialog.Builder(this).setTitle("Fehler").setMessage("Verbindung zum Server fehlgeschlagen.").
		setPositiveButton("Neu laden", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadKiosk();
			}
		}).
		setNegativeButton("Zu 'Meine Ausgaben'", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Meine" is the last tab: index 1 on tablets, 2 on phones.
				getSupportActionBar().setSelectedNavigationItem(isTablet ? 1 : 2);
			}
		}).create().show();
	}

	private void deleteIssues(){
		new Thread(new Runnable(){
			public void run(){
				_deleteIssues();
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread started by deleteIssues, so the toasts below are posted through
	 * runOnUiThread.
	 */
	private void _deleteIssues(){
		Log.v("SalzburgerWoche", "#####deleteIssues#####");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The empty-string defaults mean an unset limit, which the length checks below treat as
		// off.
		String settingsPeriodDays = preferences.getString(SettingsActivity.KEY_SETTINGS_PERIOD_DAYS, "");
		String settingsPeriodNumber = preferences.getString(SettingsActivity.KEY_SETTINGS_PERIOD_NUMBER, "");
		boolean settingsToogleDays = preferences.getBoolean(SettingsActivity.KEY_SETTINGS_TOOGLE_DAYS, false);
		boolean settingsToogleNumber = preferences.getBoolean(SettingsActivity.KEY_SETTINGS_TOOGLE_NUMBER, false);
	
		List<IIssue> totalIssues = app.getIssues();
		List<IIssue> issuesToDelete = new ArrayList<IIssue>();
		
		// Age rule: with period 7, cal is now minus 7 days, and every issue dated before that
		// moment is marked. The setting must parse as an integer, since Integer.valueOf throws
		// otherwise.
		if(settingsToogleDays && settingsPeriodDays.length() > 0){
			int period = Integer.valueOf(settingsPeriodDays);
			Calendar cal = GregorianCalendar.getInstance();
			cal.add(GregorianCalendar.DATE, -period);
			Log.v("SalzburgerWoche", "Check for date: "+cal);
			
			for(IIssue issue : totalIssues){
				Calendar issueCal = GregorianCalendar.getInstance();
				issueCal.setTime(issue.getDateObject());
				Log.v("SalzburgerWoche", "Issue has date: "+issueCal);
				if(issueCal.before(cal)){
					Log.v("SalzburgerWoche", "Issue will be deleted");
					issuesToDelete.add(issue);
				}
			}
		}
		
		if(settingsToogleNumber && settingsPeriodNumber.length() > 0){
			int number = Integer.valueOf(settingsPeriodNumber);
			// Sorts into the reverse of the issues' natural order and keeps the first number
			// entries. With number 3 and five issues, subList(3, 5) marks the last two; nothing is
			// marked when number is at least the count.
			Comparator<IIssue> comparator = Collections.reverseOrder();
			Collections.sort(totalIssues, comparator);
			int size = totalIssues.size();
			if(number < size){
				Log.v("SalzburgerWoche", "Adding " + (size-number) + " entries to deleting issue list");
				issuesToDelete.addAll(totalIssues.subList(number, size));
			}
		}
		
		// Toasts and the fragment refresh happen only when at least one issue was marked.
		if(issuesToDelete != null && issuesToDelete.size() > 0){
			runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, R.string.auto_delete_issues_started, Toast.LENGTH_SHORT).show();					
				}
			});
			for(IIssue issue : issuesToDelete){
				Log.v("SalzburgerWoche", "Going to delete: "+issue.getKey());
				issue.delete();
			}
			runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, R.string.auto_delete_issues_finished, Toast.LENGTH_SHORT).show();					
				}
			});
			// Called from the worker thread; MyIssuesFragment.updateData posts its rescan to the
			// UI thread itself.
			MyIssuesFragment f = (MyIssuesFragment) getSupportFragmentManager().findFragmentByTag(MyIssuesFragment.TAG);
			if(f != null){
				f.updateData();
			}
		}
	}

	/**
	 * Launches the MainActivity_ subclass rather than this class.
	 */
	public static void start(Context ctx) {
		Intent i = new Intent(ctx, MainActivity_.class);
		ctx.startActivity(i);
	}
	
	/**
	 * Reuses the download manager's kiosk and downloads the feed only when it has none. Any
	 * exception leaves the kiosk null, and then the no-connection dialog offers to try again.
	 * onPostExecute runs on the UI thread, so it can set the field and refresh the fragments.
	 */
	public void downloadKiosk() {
		new AsyncTask<Void, Void, Kiosk>() {
			@Override
			protected Kiosk doInBackground(Void... params) {
				Kiosk kiosk = null;
				try {
					kiosk = app.getDownloadManager().getKiosk();
					if(kiosk == null){
						kiosk = app.getDownloadManager().downloadKiosk("http://feeds.example/tapps/feeds/kiosk.xml");
					}
				} catch (Exception e) {
					Log.v("SalzburgerWoche", "download kiosk failed", e);
					kiosk = null;
				}
				return kiosk;
			}

			@Override
			protected void onPostExecute(Kiosk result) {
				// The field is assigned even when the result is null, so a failed download clears
				// a previously loaded kiosk before the fragments refresh.
				kiosk = result;
				updateData();
				if (result == null) {
					showNoInternetConnectionDialog();
				}
			}
		}.execute();
	}

	/**
	 * Looks up each fragment by tag. Tabs never opened have no fragment and are skipped, and
	 * fragments that are not MainAbstractFragment instances are ignored.
	 */
	private void updateData() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		String[] tags = {AusgabenFragment.TAG, SpecialsFragment.TAG, MainFragment.TAG, MyIssuesFragment.TAG};
		for (String tag : tags){
			Fragment f = fragmentManager.findFragmentByTag(tag);
			if(f != null && f instanceof MainAbstractFragment){
				((MainAbstractFragment)f).updateData();
			}
		}
	}

	/**
	 * Downloads off the UI thread after clearing the cache. If the download throws, the field is
	 * not assigned, so the previous kiosk stays. updateData() runs in either case.
	 */
	@Override
	public void reloadKiosk() {
		// Runs on the UI thread before the task starts, so the cache is emptied before the
		// download begins.
		Application.clearCacheDirectory();
		new AsyncTask<Void, Void, Kiosk>() {
			@Override
			protected Kiosk doInBackground(Void... params) {
				try {
					return Application.getDownloadManager().downloadKiosk("http://feeds.example/tapps/feeds/kiosk.xml");
				} catch (Exception e) {
					Log.v("SalzburgerWoche", "download kiosk failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Kiosk result) {
				if (result != null) {
					kiosk = result;
				}
				updateData();
			}
		}.execute();
	}
	
	@Override
	public Kiosk getKiosk() {
		// Null before the first download finishes or after a failed downloadKiosk, so callers must
		// check.
		return kiosk;
	}
}
