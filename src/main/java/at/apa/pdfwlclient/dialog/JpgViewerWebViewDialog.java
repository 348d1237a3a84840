/*
 * Shows an HTML page in a WebView dialog, with an optional sidebar page, and turns links inside it
 * into app actions. Each constructor sets a different dialogId and a different subset of fields.
 * onCreate restores those fields, then calls init. init inflates a layout and picks one of four
 * content sources: a downloaded add-on, a web URL, a local file, or an "eabo" page with its own
 * link handling. Links with the add-on scheme are matched against the addons list by showAddon,
 * which opens the matching dialog on the hosting Activity through RestoreDialogInterface.
 */
package at.apa.pdfwlclient.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import at.apa.pdfwlclient.AbstractEpaperHandler;
import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.data.AddOn;

import com.selvivex.epaper.R;

import java.io.File;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;

public class JpgViewerWebViewDialog extends JpgViewerWebViewBaseDialog {
	private static final String TAG = JpgViewerWebViewDialog.class.getName();
	/**
	 * Path or URL of the main page; its prefix selects the loading branch in init.
	 */
	private String htmlFile;
	private String sidebarFile;
	/**
	 * Add-ons that showAddon searches when a page link uses the add-on scheme; may be null.
	 */
	private Vector<AddOn> addons;

	private WebView myWebView;

	/**
	 * When non-null, init downloads this add-on and shows its file instead of using htmlFile.
	 */
	protected AddOn addon;

	private Application application;

	/**
	 * Article mode: a main page plus an optional sidebar and the add-ons its links may open.
	 */
	public JpgViewerWebViewDialog(Activity context, String htmlFile,
			String sideBarHtmlFile, Vector<AddOn> newsItemAddons) {
		super(context, true, false, android.R.style.Theme_Dialog);

		this.addons = newsItemAddons;
		this.htmlFile = htmlFile;
		this.sidebarFile = sideBarHtmlFile;
		this.dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_ID;
	}

	/**
	 * In-place mode at a given position and size, with a transparent theme.
	 */
	public JpgViewerWebViewDialog(Context context, String htmlFile, int left,
			int top, int width, int height) {
		super(context, left, top, height, width, false, true,
				R.style.Theme_Transparent);
		this.htmlFile = htmlFile;
		this.dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_INPLACE_ID;
	}

	/**
	 * Link mode: the content comes from downloading the given add-on.
	 */
	public JpgViewerWebViewDialog(Context context, AddOn addon) {
		super(context, true, false, android.R.style.Theme_Dialog);
		this.addon = addon;
		this.dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_LINK_ID;
	}

	/**
	 * Web-link mode, where the caller decides whether the dialog is full screen.
	 */
	public JpgViewerWebViewDialog(Context context, String htmlFile,
			boolean fullScreen) {
		super(context, true, false, android.R.style.Theme_Dialog);
		this.htmlFile = htmlFile;
		this.fullScreen = fullScreen;
		this.dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_WEBLINK_ID;
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		Log.v(TAG, "####onCreate web view####");
		// Fields are restored before super.onCreate and init, so init sees the restored values.
		// The keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			// RESTORE
			htmlFile = savedInstanceState.getString("htmlFile");
			sidebarFile = savedInstanceState.getString("sidebarFile");
			addons = (Vector<AddOn>) savedInstanceState.getSerializable("addons");
			addon = (AddOn) savedInstanceState.getSerializable("addon");

			Log.v(TAG, "####onCreate restored####");
		}

		super.onCreate(savedInstanceState);
		this.init();
	}

	@Override
	public final Bundle onSaveInstanceState() {
		// Every field that init reads from a constructor argument is saved here, so a re-created
		// dialog can rebuild the same content.
		Bundle returnBundle = super.onSaveInstanceState();
		// SAVE - take any values necessary and save them to Bundle
		// "returnBundle" using "putX(key, x)" methods
		returnBundle.putString("htmlFile", htmlFile);
		returnBundle.putString("sidebarFile", sidebarFile);
		returnBundle.putSerializable("addons", addons);
		returnBundle.putSerializable("addon", addon);
		Log.v(TAG, "####onSaveInstanceState####");
		return returnBundle;
	}

	@Override
	public final void init() {
		// Requires the context to be an Activity whose application is this app's Application
		// class; otherwise the cast throws.
		this.application = (Application) ((Activity) context).getApplication();

		LayoutInflater factory = LayoutInflater.from(context);

		// On a tablet, the sidebar position chooses the layout. Any value other than "bottom" or
		// "right" leaves view unchanged.
		if (!Application.isSmartPhone()) {
			if (Application.getSidebarPosition().equals("bottom")) {
				view = factory.inflate(
						R.layout.jpg_viewer_webview_dialog_bottom, null);
			} else if (Application.getSidebarPosition().equals("right")) {
				view = factory.inflate(R.layout.jpg_viewer_webview_dialog, null);
			}
		} else {
			// smartphone
			view = factory.inflate(R.layout.jpg_viewer_webview_dialog_bottom,
					null);
		}

		// view must be inflated before super.init and before the findViewById calls below.
		super.init();

		setPositionOfDialog();

		myWebView = (WebView) view
				.findViewById(R.id.jpg_viewer_webview_dialog_webview);
		setSettings(myWebView);
		// Always returns true, so the WebView never follows a link by itself. Unknown links are
		// reloaded explicitly in the same view.
		WebViewClient myWebClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("pdffaksimileapp://")) {
					String u = url.replace("pdffaksimileapp://", "");
					showAddon(u, false);
				} else if (url.startsWith("external://")) {
					Uri uri = Uri.parse(url.replace("external://", ""));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} else if (url.contains("displayFontSizeButtons")) {
					// font size buttons are ignored
				} else if (url.startsWith("mailto:")) {
					// After split(":"), element 1 is the text between the first and second colon
					// and becomes the only recipient.
					String[] email = url.split(":");
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { email[1] });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"");
					context.startActivity(emailIntent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		};
		myWebView.setWebViewClient(myWebClient);
		if (addon != null) {
			// The download runs off the UI thread. The file is read and loaded in onPostExecute,
			// which runs on the UI thread that owns the WebView.
			AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
				private Exception ex;

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Application.getDownloadManager().downloadAddon(addon);
					} catch (Exception ex) {
						this.ex = ex;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (ex != null) {
						// init runs from both onCreate methods, so two downloads fail: only the
						// first, while the dialog still shows, closes it and reports the error.
						if (isShowing()) {
							killMeWithDownloadError();
						}
						return;
					}
					// After a download succeeds, htmlFile points to the add-on's local file inside
					// its issue.
					htmlFile = addon.pathOfFileInOwningIssue(addon.getFilename());

					StringBuilder c = new StringBuilder();
					try {
						Scanner getContent = new Scanner(new File(htmlFile));

						// nextLine drops line terminators, so the page text is joined without
						// newlines.
						while (getContent.hasNextLine()) {
							String line = getContent.nextLine();
							c.append(line);

						}
						getContent.close();
					} catch (Exception ex) {
						Log.w("TailoredEpaper", "Reading html content failed",
								ex);
					}
					String baseUrl = addon.pathOfFileInOwningIssue("");
					String data = c.toString();
					// The base URL sits in the issue directory, so relative links and images in
					// the page resolve against files stored there.
					myWebView.loadDataWithBaseURL("file://" + baseUrl
							+ "/index.html", data, "text/html", "utf-8", null);
				}
			};
			t.execute();
		}

		else if (htmlFile.startsWith("http://")
				|| htmlFile.startsWith("https://")) {
			myWebView.loadUrl(htmlFile);
		} else if (htmlFile.startsWith("help:///")) {
			String filename = htmlFile.replace("help:///", "");
            myWebView
            .loadUrl("file:///" + filename);
		} else if (htmlFile.startsWith("eabo:///")) {
			// The rest after the prefix is loaded as a URL as is. The client set below replaces
			// the general link client set earlier.
			String filename = htmlFile.replace("eabo:///", "");
			myWebView.loadUrl(filename);
			WebViewClient webClient = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					String prefix = Application.getAppPrefix();

					Uri uri = Uri.parse(url);
					String action = uri.getQueryParameter("action");

					if (url.startsWith(prefix) && action.equals("close")) {
						killMe();
					} else if (url.startsWith(prefix) && action.equals("logout")) {
						SharedPreferences.Editor prefsEditor = Application
								.getSharedPreferences().edit();

						// Logout stores empty strings for the saved subscription number and
						// password.
						prefsEditor.putString("settings_abonumber", "");
						prefsEditor.putString("settings_abopassword", "");
						prefsEditor.commit();

						killMe();
					} 
					else if (url.startsWith(prefix) && action.equals("loadIssue")) {
									
						String aboNumber = uri.getQueryParameter("aboNo");
						String password = uri.getQueryParameter("aboPassword");
						String issueId = uri.getQueryParameter("issueId");
						
						SharedPreferences.Editor prefsEditor = Application.getSharedPreferences()
								.edit();
					
						prefsEditor.putString("settings_abonumber", aboNumber);
						prefsEditor.putString("settings_abopassword", password);
						prefsEditor.commit();
						
						// The stored password and its MD5 record are both updated from the link's
						// query values.
						Application.updateAboPasswordMd5(password);

						killMe();
						throw new RuntimeException(
							"Accessing ShelfActivity which does not exist anymore");
					}					
					else if (url.startsWith("external://")) {
						uri = Uri.parse(url.replace("external://", ""));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
					}
					else if (url.startsWith(prefix) && action.equals("buyAppleProduct")) {
						String productId = uri.getQueryParameter("productId");

						throw new RuntimeException(
							"Accessing ShelfActivity which does not exist anymore");
					}
					return true;
				}
			};
			myWebView.setWebViewClient(webClient);
		} else {
			myWebView.loadUrl("file:///" + htmlFile);
		}

		WebView sidebarWebView = (WebView) view
				.findViewById(R.id.jpg_viewer_webview_dialog_sidebar);
		// The sidebar is shown only for a non-empty path. A null or empty sidebarFile hides it.
		if (sidebarFile != null && sidebarFile.length() > 0) {
			sidebarWebView.setVisibility(View.VISIBLE);

			sidebarWebView.loadUrl("file:///" + sidebarFile);
			sidebarWebView.getSettings().setTextSize(
					WebSettings.TextSize.SMALLER);

			TextView textViewAddOns = (TextView) view
					.findViewById(R.id.jpg_viewer_dialog_add_ons);

			// The add-ons label is hidden in both branches. In smartphone portrait it still gets a
			// listener that scrolls past the main web view's height.
			if (Application.isSmartPhone()
					&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // Smartphone
				textViewAddOns.setVisibility(View.GONE);
				textViewAddOns.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ScrollView sv = (ScrollView) JpgViewerWebViewDialog.this.view
								.findViewById(R.id.jpg_viewer_dialog_smartphone_scroll);
						if (sv != null) {
							sv.scrollTo(0, myWebView.getHeight());
						}
					}
				});
			} else {
				// workaround
				textViewAddOns.setVisibility(View.GONE);
			}

			// The sidebar only reacts to add-on links. showAddon is passed true for these, and
			// every other link is swallowed.
			WebViewClient sidebarWebClient = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					if (url.startsWith("pdffaksimileapp://")) {
						String u = url.replace("pdffaksimileapp://", "");
						showAddon(u, true);
					}

					return true;
				}
			};
			sidebarWebView.setWebViewClient(sidebarWebClient);
		} else {
			sidebarWebView.setVisibility(View.GONE);
		}

		// Runs after both web views are set up, so the main page ends up with focus.
		myWebView.requestFocus(View.FOCUS_DOWN);
	}

	private String getFileNameFromUrl(String url) {
		Uri uri = Uri.parse(url);
		return uri.getLastPathSegment();
	}

	private void showAddon(String url, boolean sidebar) {
		String fileName = getFileNameFromUrl(url);
		String tmpUrl = url.replace("www.", "").replace("http://", "");
		boolean addonFound = false;
		if (addons != null && addons.size() > 0) {
			Iterator<AddOn> iterator = addons.iterator();
			AddOn addOn;
			while (iterator.hasNext()) {
				addOn = iterator.next();
				if (addOn.getFilename().replace("www.", "")
						.replace("http://", "").equals(tmpUrl)) {
					showAddonDialog(addOn, url, tmpUrl);
					addonFound = true;
					break;
				}
			}

			if (!addonFound) {
				iterator = addons.iterator();
				while (iterator.hasNext()) {
					addOn = iterator.next();
					if (fileName != null && addOn.getUrl() != null
							&& addOn.getUrl().contains(fileName)) {
						showAddonDialog(addOn, url, tmpUrl);
						break;
					}
				}
			}
		}
	}

	/**
	 * Only "weblink", "link", "video" and "slideshow" types do anything. For the last three, the
	 * add-on goes into a bundle on the Activity via setBundle before showDialog is called with the
	 * matching id, so the Activity can build the dialog from it. The context must be an Activity
	 * that implements RestoreDialogInterface.
	 */
	private void showAddonDialog(AddOn addOn, String url, String tmpUrl) {
		Bundle bundle = new Bundle();// for restore dialog
		if (addOn.getType().equals("weblink")) {
			showWebLinkType(url);
		} else if (addOn.getType().equals("link")) {
			bundle.putBoolean("tb", true);// for restore dialog
			bundle.putSerializable("a", addOn);
			((RestoreDialogInterface) context).setBundle(bundle);// for restore dialog
			((Activity) context).showDialog(AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_LINK_ID);
		} else if (addOn.getType().equals("video")) {
			bundle.putSerializable("a", addOn);
			((RestoreDialogInterface) context).setBundle(bundle);// for restore dialog
			((Activity) context).showDialog(AbstractEpaperHandler.DIALOG_JPG_VIEWER_VIDEO_ID);
		} else if (addOn.getType().equals("slideshow")) {
			bundle.putSerializable("a", addOn);
			((RestoreDialogInterface) context).setBundle(bundle);// for restore dialog
			((Activity) context).showDialog(AbstractEpaperHandler.DIALOG_JPG_VIEWER_GALLERY_ID);
		}
	}

	private void showWebLinkType(String url) {
		Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The user must choose a button, because the prompt cannot be cancelled. Only the positive
		// button opens the link, with the add-on scheme prefix removed, in an external viewer.
		builder.setMessage(
				res.getString(R.string.jpg_viewer_add_ons_start_browser))
				.setCancelable(false)
				.setPositiveButton(
						res.getString(R.string.jpg_viewer_add_ons_start_browser_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								Uri uri = Uri.parse(url.replace(
										"pdffaksimileapp://", ""));
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);
								context.startActivity(intent);
							}
						})
				.setNegativeButton(
						res.getString(R.string.jpg_viewer_add_ons_start_browser_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public final String getHtmlPage() {
		return htmlFile;
	}

	/**
	 * Changing the page after init does not reload the web view. The new value is used by the next
	 * init and by onSaveInstanceState.
	 */
	public final void setHtmlPage(String htmlFile) {
		this.htmlFile = htmlFile;
	}
}
