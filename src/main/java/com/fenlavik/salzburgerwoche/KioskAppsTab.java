/*
 * Shows one promoted app: a JSON array is fetched, its last object is kept in the static object
 * field, and the title, publisher, description, icon and a store link button are filled from it.
 * hasApps fetches the same array on the calling thread and primes that field, so a later fillData
 * only has to download the icon. When loading fails, a dialog offers to run fillData again.
 */
package com.fenlavik.salzburgerwoche;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.apa.pdfwlclient.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class KioskAppsTab extends BaseActivity {

	private Application app;

	private static final String TAG = "SalzburgerWoche";
	private static final String INFO_URL = "https://static.example/apprefs/android/kiosk/info.json";

	private static final String ICON = "icon";
	private static final String DESCRIPTION = "description";
	private static final String PUBLISHER = "publisher";
	private static final String TITLE = "title";
	private static final String MARKET = "market";	

	/**
	 * Shared by all instances and by hasApps. Once set it is never cleared, so later loads reuse
	 * the same app entry.
	 */
	private static JSONObject object;

	private TextView titleTextView;
	private TextView publisherTextView;
	private TextView descriptionTextView;
	private Button downloadButton;
	private ImageView iconImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (Application) getApplication();

		setContentView(R.layout.tab_apps);

		titleTextView = (TextView) findViewById(R.id.apps_title);
		publisherTextView = (TextView) findViewById(R.id.apps_publisher);
		descriptionTextView = (TextView) findViewById(R.id.apps_description);
		downloadButton = (Button) findViewById(R.id.apps_downloadButton);
		iconImageView = (ImageView) findViewById(R.id.apps_icon);

		fillData();
	}

	/**
	 * The JSON and the icon are fetched off the UI thread; the views are set and any error is
	 * shown in onPostExecute, on the UI thread.
	 */
	private void fillData() {
		new AsyncTask<Void, Void, Bitmap>() {

			private Exception ex = null;

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					if (object == null) {
						String json = loadJson(INFO_URL);
						JSONArray array = new JSONArray(json);
						// Only the last element of the array is used.
						object = array.getJSONObject(array.length() - 1);
					}

					// retrieve content.
					final String icon = object.getString(ICON);
					// The icon value is resolved against the info URL, so a relative name such as
					// icon.png points into the same directory as info.json, while an absolute URL
					// is used as is.
					final URL iconUrl = new URI(INFO_URL).resolve(icon).toURL();

					Log.v(TAG, "using icon_url:" + iconUrl.toString());

					InputStream is = iconUrl.openConnection().getInputStream();
					try {
						return BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					ex = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap iconBitmap) {
				try {
					if (ex != null) {
						// The error from the background thread is rethrown here so that one catch
						// shows the dialog, on the UI thread, for both network and missing-key
						// failures.
						throw ex;
					}
					iconImageView.setImageBitmap(iconBitmap);

					String title = object.getString(TITLE);
					String description = object.getString(DESCRIPTION);
					String publisher = object.getString(PUBLISHER);
					final String market = object.getString(MARKET);

					// set content.
					titleTextView.setText(title);
					descriptionTextView.setText(description);
					publisherTextView.setText(publisher);

					downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(market));
							startActivity(i);
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "Download Apps info failed", e);

					new AlertDialog.Builder(KioskAppsTab.this)
					        .setTitle("Weitere Apps")
					        .setMessage("Derzeit keine Informationen verfügbar.")
					        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {

						        }
					        })
					        .setNeutralButton(R.string.reload, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
							        // On retry, a cached object is kept, so only the icon and the
							        // view filling are tried again.
							        fillData();
						        }
					        }).create().show();
				}
			}
		}.execute();
	}

	/**
	 * Reads the whole response body into memory. The charset of the Content-Type header is used,
	 * with UTF-8 as the fallback; an unknown name makes toString throw.
	 */
	private static String loadJson(String url) throws Exception {
		URLConnection conn = new URL(url).openConnection();

		InputStream is = conn.getInputStream();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int i = 0;
		try {
			while ((i = is.read(buf)) != -1) {
				bos.write(buf, 0, i);
			}
		} finally {
			is.close();
		}
		bos.flush();

		String enc = conn.getContentType();
		// Everything after "charset=" is taken as the name. For example, "application/json;
		// charset=ISO-8859-1" gives ISO-8859-1.
		enc = (enc != null && enc.contains("charset=")) ? enc.substring(enc.indexOf("charset=") + 8) : null;

		if ((enc == null) || (enc.length() == 0)) {
			enc = "UTF-8";
			Log.w(TAG, "No encoding defined. Using UTF-8.");
		}

		return bos.toString(enc);
	}

	/**
	 * Blocks on network I/O, so it has to be called off the UI thread. It returns true only when
	 * the body is non-empty and parses to an array with at least one element, and it stores that
	 * element for fillData. Any failure is logged and gives false.
	 */
	public static boolean hasApps() {

		try {
			String json = loadJson(INFO_URL);
			if ((json != null) && (json.length() != 0)) {
				JSONArray array = new JSONArray(json);
				if (array != null && array.length() > 0) {
					object = array.getJSONObject(array.length() - 1);
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot load more apps data", e);
		}

		return false;
	}
	
}
