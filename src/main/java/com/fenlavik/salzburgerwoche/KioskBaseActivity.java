/*
 * Adds a reload menu to kiosk activities that clears the shared cache directory and then calls the
 * subclass's reload. It also creates the JPG viewer web-view dialog, with its HTML file name taken
 * from restoreDialogBundle, which it inherits from BaseActivity.
 */
package com.fenlavik.salzburgerwoche;

import android.app.Dialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import at.apa.pdfwlclient.AbstractEpaperHandler;
import at.apa.pdfwlclient.BaseActivity;
import at.apa.pdfwlclient.dialog.JpgViewerWebViewDialog;

public abstract class KioskBaseActivity extends BaseActivity {

	public abstract void reload();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v("SalzburgerWoche", "onOptionsItemSelected() called in KioskBaseActivity");
		
		boolean r;

		switch (item.getItemId()) {
		case R.id.menu_reload_menuitem:
			// The cache is cleared before reload, so the subclass reloads from the network.
			Application.clearCacheDirectory();
			reload();
			r = true;
			break;
		default:
			// Any other item is left to BaseActivity.
			r = super.onOptionsItemSelected(item);
			break;
		}

		return r;
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_WEBLINK_ID:
			// The dialog is built on getParent(), the activity that hosts this one.
			dialog = new JpgViewerWebViewDialog(getParent(), restoreDialogBundle.getString("htmlFile"), Application.isSmartPhone());
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v("SalzburgerWoche", "onCreateOptionsMenu() called in KioskBaseActivity");
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reload_menu, menu);

		return(super.onCreateOptionsMenu(menu));
	}
}
