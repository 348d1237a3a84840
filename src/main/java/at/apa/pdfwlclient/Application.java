/*
 * Gives views and download code static access to device values, settings, directories and the
 * epaper handler. onCreate stores the running instance, and every method that reads resources,
 * preferences, system services or app directories goes through it, so they work only after
 * onCreate has run. The epaper handler is set by a subclass, as the kiosk app does in its own
 * onCreate; getDownloadManager forwards to it. Many getters return fixed viewer options, while the
 * network helpers share one lookup of the active network.
 */
package at.apa.pdfwlclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import at.apa.pdfwlclient.BaseJPGViewerActivity.ViewerType;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.IIssue;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Application of the epaper library. Its members are static, so views, dialogs and download
 * managers reach the device values, settings and the epaper handler without a context.
 */
public class Application extends android.app.Application {

	/**
	 * updateAboPasswordMd5 writes the hash under this key, in the default shared preferences.
	 */
	public static final String KEY_ABOPASSWORD_MD5 = "settings_abopassword_md5";
	private static final String DEFAULT_APP_KEY = "WXYZ";

	/** Smallest zooms in landscape; the scroll views set them from the page size. */
	public static float MIN_SMARTPHONE_ZOOM_LANDSCAPE = 1f;
	public static float MIN_TABLET_ZOOM_LANDSCAPE_WIDTH_OPTIMIZED = 1f;
	public static float MIN_TABLET_ZOOM_LANDSCAPE_HEIGHT_OPTIMIZED = 1f;

	/** Top and bottom of the page image on screen; 0 until the first page is laid out. */
	public static int maxImageViewTop = 0;
	public static int maxImageViewBottom = 0;

	/**
	 * Assigned in onCreate before any static getter can reach resources, preferences or system
	 * services through it.
	 */
	protected static Application instance;
	/**
	 * Protected so a subclass app can assign it during its own startup; getEpaperHandler and
	 * getDownloadManager only read it.
	 */
	protected static IEpaperHandler epaperHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static IEpaperHandler getEpaperHandler() {
		return epaperHandler;
	}

	public static IDownloadManager getDownloadManager() {
		return epaperHandler.getDownloadManager();
	}

	public static File getDownloadDirectory() {
		return directory(new File(instance.getFilesDir(), "issues"));
	}

	public static File getCacheDirectory() {
		return directory(new File(instance.getCacheDir(), "downloads"));
	}

	/**
	 * Creates the directory and any missing parents on each call, so callers get a path that can
	 * be written into without checking it first.
	 */
	private static File directory(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getIssueDirectory(IIssue issue) {
		return issue.getDirectory();
	}

	public static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	public static boolean isSmartPhone() {
		return !instance.getResources().getBoolean(R.bool.isTablet);
	}

	public static ViewerType getViewerType() {
		return isSmartPhone() ? ViewerType.SMARTPHONE_VIEWER : ViewerType.TABLET_VIEWER;
	}

	public static int getOrientation() {
		return instance.getResources().getConfiguration().orientation;
	}

	public static float density() {
		return instance.getResources().getDisplayMetrics().density;
	}

	public static Display getDefaultDisplay() {
		return ((WindowManager) instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	public static float getDoubleTapZoom() {
		return 2f;
	}

	/** 0 shows all pages in the page gallery, 1 the chapters. */
	public static int getNavigationStyle() {
		// The value is stored as a string, so it is parsed here; the default "0" applies when it
		// is unset, and a stored value that is not an integer throws NumberFormatException.
		return Integer.parseInt(getSharedPreferences().getString("navigationStyle", "0"));
	}

	public static boolean showTitleBarJpgViewer() {
		return true;
	}

	public static boolean showProgressBar() {
		return true;
	}

	public static boolean showTitlebarArrows() {
		return true;
	}

	public static boolean showOverlayArrows() {
		return true;
	}

	public static boolean showDevSettings() {
		return false;
	}

	public static int getOverlayIconsOpacity() {
		return 255;
	}

	public static String getTitleAddonIconPos() {
		return "below_right";
	}

	public static String getSidebarPosition() {
		return "right";
	}

	public static String getAppPrefix() {
		return "epaper://";
	}

	public static String getHelpUrl() {
		return "";
	}

	public static String getHelpHtmlFile() {
		return "help:///android_asset/help.html";
	}

	/** Stores the MD5 of the abo password, which the server requests carry instead of it. */
	public static void updateAboPasswordMd5(String password) {
		String md5 = "";
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			// Signum 1 keeps the digest a positive number, and %032x pads with zeros, because
			// BigInteger drops leading zero digits: a digest starting with byte 0x0a still gives a
			// 32-character string starting with "0a".
			md5 = String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			android.util.Log.w("Application", "MD5 of password failed", e);
		}
		// On a failed hash the empty string is stored, replacing any earlier hash; commit writes
		// synchronously.
		getSharedPreferences().edit().putString(KEY_ABOPASSWORD_MD5, md5).commit();
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppKey() {
		return getSharedPreferences().getString("appKey", DEFAULT_APP_KEY);
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which both callers check before using it.
		return cm.getActiveNetworkInfo();
	}

	public static boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/** "wifi", "3g", or "none" without a connection. */
	public static String getNetworkType() {
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than wifi, such as mobile, reports "3g".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "3g";
	}

	/** Whether all add-ons are fetched with a page, as set for the current network type. */
	public static boolean offlineDownloadAddon() {
		String type = getNetworkType();
		if (type.equals("wifi")) {
			return getSharedPreferences().getBoolean(SettingsActivity.KEY_SETTINGS_TOGGLE_WIFI_OFFLINE_DOWNLOAD, false);
		}
		// With no connection the type is "none", so no add-ons are fetched; each type reads its
		// own toggle, and either toggle defaults to false.
		return type.equals("3g") && getSharedPreferences().getBoolean(SettingsActivity.KEY_SETTINGS_TOGGLE_3G_OFFLINE_DOWNLOAD, false);
	}

	public static String getDeviceType() {
		return isSmartPhone() ? "smartphone" : "tablet";
	}

	public static String getDeviceLocale() {
		return Locale.getDefault().toString();
	}

	public static String getClientVersion() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version when the package manager can't find this app's own package.
			return "";
		}
	}
}
