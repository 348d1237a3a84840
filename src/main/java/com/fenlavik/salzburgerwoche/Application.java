package com.fenlavik.salzburgerwoche;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.fenlavik.salzburgerwoche.util.Utils;
import com.fenlavik.salzburgerwoche.xml.IssueImpl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selvivex.epaper.model.IIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The kiosk app: creates the epaper handler, binds the download service and sets up the image
 * loader. Until the service is connected, the download manager is null on the main thread, and
 * other threads wait for it.
 */
public class Application extends at.apa.pdfwlclient.Application {

	private static DownloadManager downloadManager;
	private static CountDownLatch connected;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v("SalzburgerWoche", "DownloadManager connected");
			downloadManager = ((DownloadManager.LocalBinder) service).getService();
			connected.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadManager = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		connected = new CountDownLatch(1);
		epaperHandler = new EpaperHandler(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		bindService(new Intent(this, DownloadManager.class), connection, Context.BIND_AUTO_CREATE);
	}

	public static DownloadManager getInternalDownloadManager() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				connected.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return downloadManager;
	}

	/** Deletes the cached downloads; the cache directory itself stays. */
	public static void clearCacheDirectory() {
		for (File f : getCacheDirectory().listFiles()) {
			Utils.delete(f);
		}
	}

	/** The downloaded issues: each folder of the download directory with a page info file. */
	public static List<IIssue> getIssues() {
		File dir = getDownloadDirectory();
		List<IIssue> issues = new ArrayList<IIssue>();
		for (File issueDir : dir.listFiles(Utils.DIRECTORY_FILE_FILTER)) {
			if (Utils.getFile(issueDir, IssueImpl.PAGE_INFO_XML) != null) {
				issues.add(new IssueImpl(dir, issueDir.getName()));
			}
		}
		return issues;
	}
}
