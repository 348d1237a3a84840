package com.fenlavik.salzburgerwoche;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Base of the kiosk screens: holds the application, the banner setup, the default no-connection
 * dialog and the action bar's up button.
 */
public abstract class AbstractActivity extends SherlockFragmentActivity {

	Application app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Application) getApplication();
	}

	public abstract void reload();

	public void showNoInternetConnectionDialog() {
		new AlertDialog.Builder(this).setTitle("Fehler").setMessage("Verbindung zum Server fehlgeschlagen.")
				.setPositiveButton("Neu laden", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reload();
					}
				}).setNegativeButton(R.string.ok, null).create().show();
	}

	/**
	 * The banner runs the ad service's script; a tap on the ad opens it in the browser.
	 */
	public void setupAdWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
