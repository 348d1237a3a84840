/*
 * An Android Service that fetches issue archives, page images, add-ons and startscreen archives
 * over HTTP and tells registered observers about completion, byte progress and errors. Issue and
 * page jobs are queued as DownloadRunnable objects on one low-priority worker thread, which runs
 * them one at a time and can show a notification that cancels them when tapped. A priority page
 * request drains the queue, stops the running job and re-queues it right behind the priority job.
 * Downloads land in cache files named by a SHA-1 of the URL and are then renamed or unzipped into
 * place. The worker is only created in onStartCommand, so the service must be started before
 * downloads are queued or stopped. Bound clients in the same process get the instance through
 * LocalBinder.
 */
package at.apa.pdfwlclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.data.StartscreenData;
import at.apa.pdfwlclient.util.Utils;

import com.selvivex.epaper.R;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;
import com.selvivex.epaper.model.NewsItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractDownloadManager extends Service implements IDownloadManager {

	/**
	 * Action that cancels the running downloads
	 */
	public static final String ACTION_CANCEL = "com.selvivex.salzburgerwoche.action.CANCEL_DOWNLOAD";

	private String TAG = AbstractDownloadManager.class.getName();

	/**
	 * Returned from onBind so that clients in the same process can call the manager directly
	 * instead of going through intents.
	 */
	public class LocalBinder extends Binder {
		public AbstractDownloadManager getService() {
			return AbstractDownloadManager.this;
		}
	}

	/**
	 * A unit of work for the worker thread; stop is called from other threads while run may be
	 * executing, so implementations guard their state with their own monitor.
	 */
	public interface DownloadRunnable extends Runnable {
		void stop();

		/**
		 * @return Short info about download (for UI)
		 */
		String info();
	}

	/**
	 * Null until the first onStartCommand; every method that delegates to it needs the service to
	 * have been started.
	 */
	protected WorkerThread worker;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * General observers; each of the two sets has its own lock, so notifying one set does not
	 * block registration in the other.
	 */
	private Set<Observer> observer = new HashSet<Observer>();
	private Set<Observer> priorityObservers = new HashSet<Observer>();
	protected File downloadDirectory = Application.getDownloadDirectory();
	protected File cacheDirectory = Application.getCacheDirectory();
	/**
	 * Set when an issue is queued and cleared when its download fails; downloadIssue compares its
	 * key to skip duplicate requests.
	 */
	protected IIssue lastIssue;

	NotificationManager nm;
	Notification notification;
	/**
	 * Read from a resource on every start; nm and notification are only assigned when it is true,
	 * and every use of them checks this flag first.
	 */
	private boolean showNotification;

	public AbstractDownloadManager() {
		super();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "DownloadManager started with intent" + intent);
		long when = System.currentTimeMillis();
		showNotification = getResources().getBoolean(R.bool.epaper_show_notification);
		if (showNotification) {
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notification = new Notification(R.drawable.icon, getResources().getString(R.string.notification_msg), when);
		}
		// Repeated starts reuse the existing worker, so at most one worker thread is started per
		// service instance.
		if (worker == null) {
			worker = new WorkerThread(this);
			Thread t = new Thread(worker, "WorkerThread");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		// The notification built in WorkerThread.run sends this action back to the service, which
		// is how tapping it cancels downloads.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			stopDownloads();
		}
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which is why the intent is null-checked above.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean isWorking() {
		return worker.isWorking();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "DownloadManager.onDestroy()");
		stopDownloads();
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Add-ons of all blocks are handled before those of the news items; when offlineDownload is
	 * true every add-on is fetched, otherwise only those flagged as offline.
	 */
	public void checkDownloadAddons(IPage page) throws Exception {
		final boolean offlineDownload = Application.offlineDownloadAddon();
		Log.i("TailoredEpaper", "Offline download for current network type activated:" + offlineDownload);

		// Add-ons of blocks
		Vector<Block> blocks = page.getBlocks();
		for (Block block : blocks) {
			downloadAddons(block.getAddOns(), offlineDownload);
		}
		// Add-ons of news items
		Vector<NewsItem> newsItems = page.getNewsItems();
		for (NewsItem ni : newsItems) {
			downloadAddons(ni.getAddOns(), offlineDownload);
		}
	}

	protected void downloadAddons(Vector<AddOn> addons, boolean offlineDownload) {
		for (AddOn addOn : addons) {
			// A failing add-on is logged and skipped so the remaining add-ons of the page are
			// still tried.
			if (addOn.isOffline() || offlineDownload) {
				try {
					Log.v("TailoredEpaper", "Downloading AddOn: " + addOn);
					downloadAddon(addOn);
				} catch (Exception e) {
					// Do not fail on addon download errors
					Log.w("TailoredEpaper", "Downloading AddOn failed", e);
				}
			}
		}
	}

	@Override
	public IIssue getLastIssue() {
		return lastIssue;
	}

	public void downloadIssue(IIssue issue) {
		// A repeat request for the issue currently tracked while the worker is busy queues
		// nothing; since isDownloaded returns false, observers are not notified in that branch
		// either.
		if (isWorking() && lastIssue != null && issue.getKey().equals(lastIssue.getKey())) {
			if (isDownloaded(lastIssue)) {
				notifyObserver(issue);
			}
		} else {
			lastIssue = issue;
			worker.add(new IssueDownload(issue), false);
		}
	}

	private boolean isDownloaded(IIssue issue) {
		return false;
	}

	/**
	 * An existing page is reported at once on the caller's thread through the general observers,
	 * even when priority is true.
	 */
	public void downloadPage(IPage page, boolean priority) {
		if (!page.exists()) {
			worker.add(new PageDownload(this, page, priority), priority);
		} else {
			notifyObserver(page);
		}
	}

	@Override
	public void downloadAddon(AddOn addOn) throws Exception {
		final String type = addOn.getType();
		// Slideshow and link add-ons are zip archives unpacked into the download directory; the
		// work is skipped once the done file in the owning issue exists. Types other than these
		// and video are ignored.
		if (type.equalsIgnoreCase("slideshow") || type.equalsIgnoreCase("link")) {
			String doneFile = addOn.pathOfFileInOwningIssue(addOn.getDoneFileName());
			Log.v("TailoredEpaper", "check for " + doneFile);
			if (!new File(doneFile).exists()) {
				String urlString = addOn.getUrl();
				File cacheFile = getCacheFile(urlString);
				download(getInputStream(urlString), cacheFile);
				Utils.unzip(cacheFile, downloadDirectory);
				cacheFile.delete();
			}
		}
		if (type.equals("video")) {
			File file = addOn.getLocalFile();
			String urlString = addOn.getUrl();
			Log.v("TailoredEpaper", "check for " + urlString + " as " + file.getAbsolutePath());
			// A missing or wrong-sized file is fetched again, e.g. a 500 KB partial file for an
			// add-on of 2,000,000 bytes triggers a full download.
			if (!file.exists() || file.length() != addOn.getBytesOfAddOn()) {
				download(getInputStream(addOn.getUrl()), file);
			}
		}
	}

	/**
	 * Both archives are fetched into the cache before the old startscreen directory is deleted, so
	 * a failed download leaves the previous startscreen untouched.
	 */
	public void downloadStartScreen(StartscreenData data) throws Exception {
		File landscapeDir = new File(downloadDirectory, "startscreen/landscape");
		File portraitDir = new File(downloadDirectory, "startscreen/portrait");
		File landscapeCache = getCacheFile(data.landscapeUrl);
		File portraitCache = getCacheFile(data.portraitUrl);
		download(getInputStream(data.landscapeUrl), landscapeCache);
		download(getInputStream(data.portraitUrl), portraitCache);
		Utils.delete(new File(downloadDirectory, "startscreen"));
		Utils.unzip(landscapeCache, landscapeDir);
		Utils.unzip(portraitCache, portraitDir);
		landscapeCache.delete();
		portraitCache.delete();
	}

	/**
	 * The queue is cleared first; stopping the running job first would let the worker take the
	 * next queued job before the clear.
	 */
	public void stopDownloads() {
		worker.clearQueue();
		worker.stopDownload();
	}

	public void registerObserver(Observer o) {
		Log.d(TAG, "Register observer:" + o + "(" + observer.size() + ")");
		synchronized (observer) {
			observer.add(o);
		}
	}

	public void unRegisterObserver(Observer o) {
		Log.d(TAG, "UnRegister observer:" + o + "(" + observer.size() + ")");
		synchronized (observer) {
			observer.remove(o);
		}
	}

	public void registerPriorityObserver(Observer o) {
		synchronized (priorityObservers) {
			priorityObservers.add(o);
		}
	}

	public void unRegisterAllPriorityObservers() {
		synchronized (priorityObservers) {
			priorityObservers.clear();
		}
	}

	public void unRegisterPriorityObserver(Observer o) {
		synchronized (priorityObservers) {
			priorityObservers.remove(o);
		}
	}

	/**
	 * Callbacks run on the calling thread, usually the worker, while the set's lock is held; an
	 * observer that registers or unregisters from inside a callback would modify the set during
	 * iteration.
	 */
	public void notifiyPriorityObserver(IPage page) {
		synchronized (priorityObservers) {
			Iterator<Observer> i = priorityObservers.iterator();
			while (i.hasNext()) {
				Observer o = i.next();
				o.priorityPageDownloaded(page);
			}
		}
	}

	public void notifyObserver(IPage page) {
		synchronized (observer) {
			Iterator<Observer> i = observer.iterator();
			while (i.hasNext()) {
				Observer o = i.next();
				o.pageDownloaded(page);
			}
		}
	}

	public void notifyObserver(IIssue issue) {
		synchronized (observer) {
			Iterator<Observer> i = observer.iterator();
			while (i.hasNext()) {
				Observer o = i.next();
				o.issueDownloaded(issue);
			}
		}
	}

	/**
	 * The source is the page or issue that failed, or null when the worker loop itself ended with
	 * an exception.
	 */
	public void notifiyObserver(Object source, Throwable e) {
		synchronized (observer) {
			Iterator<Observer> i = observer.iterator();
			while (i.hasNext()) {
				Observer o = i.next();
				o.error(source, e);
			}
		}

	}

	private void notifyProgress(String string, int index, int progressMax) {

	}

	/**
	 * Called once per chunk with that chunk's byte count, and with 0 after a page has been
	 * completed.
	 */
	public void notifyByteProgressObserver(int readBytes, IPage readPage) {
		synchronized (observer) {
			Iterator<Observer> i = observer.iterator();
			while (i.hasNext()) {
				Observer o = i.next();
				o.bytesDownloaded(readBytes, readPage);
			}
		}
	}

	public InputStream getInputStream(String urlString) throws Exception {
		// The random query parameter and the no-cache settings make every request bypass HTTP
		// caches. The caller owns the returned stream and must close it.
		URL url = new URL(urlString + "?random=" + new Random().nextLong());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDefaultUseCaches(false);
		conn.setIfModifiedSince(0);
		conn.setUseCaches(false);
		conn.addRequestProperty("Cache-Control", "no-cache");
		return conn.getInputStream();
	}

	/**
	 * The same URL always maps to the same cache file, so a later download of that URL overwrites
	 * it.
	 */
	@Override
	public File download(String url) throws Exception {
		File cacheFile = getCacheFile(url);
		download(url, cacheFile);
		return cacheFile;
	}

	@Override
	public void download(String url, File dest) throws Exception {
		download(getInputStream(url), dest);
	}

	/**
	 * Copies in 4096-byte chunks and overwrites any existing file; both streams are closed in the
	 * finally block whether or not the copy fails, leaving a partial file on failure.
	 */
	public void download(InputStream is, File cacheFile) throws Exception {
		FileOutputStream fos = new FileOutputStream(cacheFile);
		try {
			byte[] buffer = new byte[4096];
			int rc;
			while ((rc = is.read(buffer)) != -1) {
				fos.write(buffer, 0, rc);
			}
			return;
		} finally {
			closeAndIgnoreException(is, fos);
		}
	}

	/**
	 * If every read fills the buffer, a 10000-byte page yields progress callbacks of 4096, 4096
	 * and 1808 bytes.
	 */
	public void download(InputStream is, File cacheFile, IPage page) throws Exception {
		FileOutputStream fos = new FileOutputStream(cacheFile);
		try {
			byte[] buffer = new byte[4096];
			int rc;
			while ((rc = is.read(buffer)) != -1) {
				fos.write(buffer, 0, rc);
				notifyByteProgressObserver(rc, page);
			}
			return;
		} finally {
			closeAndIgnoreException(is, fos);
		}
	}

	public void closeAndIgnoreException(InputStream is, OutputStream os) {
		closeAndIgnoreException(is);
		closeAndIngoreException(os);
	}

	public void closeAndIngoreException(OutputStream os) {
		try {
			os.close();
		} catch (Exception e) {
			Log.v(TAG, "Exception closing outputstream", e);
		}
	}

	public void closeAndIgnoreException(InputStream is) {
		try {
			is.close();
		} catch (Exception e) {
			Log.v(TAG, "Exception while closing inputstream", e);
		}
	}

	@Override
	public File getCacheFile(String urlString) throws Exception {
		return new File(cacheDirectory, Utils.getSha1Filename(urlString));
	}

	/**
	 * Fetches one page image into a temporary file next to its final location and renames it into
	 * place; a priority request can stop it and run it again later.
	 */
	public class PageDownload implements DownloadRunnable {
		private AbstractDownloadManager dm;
		private IPage page;
		private InputStream is;
		private boolean isStopped = false;
		private boolean isPriority;

		public PageDownload(AbstractDownloadManager dm, IPage page, boolean isPriority) {
			this.dm = dm;
			this.page = page;
			this.isPriority = isPriority;
		}

		public void run() {
			try {
				synchronized (this) {
					// Reset because the same object is re-queued and run again after being stopped
					// by a priority download.
					isStopped = false;
				}
				String urlString = page.getImage();
				// Without a URL, or when the page already exists, no network access happens but
				// observers are still notified below.
				if (urlString != null && urlString.length() > 0 && !page.exists()) {
					is = dm.getInputStream(urlString);
					synchronized (this) {
						// Download stopped by earlier priority download?
						if (isStopped) {
							return;
						}
					}
					Log.v("TailoredEpaper", "Starting page download");
					// The temporary file sits in the same directory as the final image so renameTo
					// stays within one directory; its name is stable, so a retried download
					// overwrites the partial file.
					File cacheFile = new File(page.getHighResImage().getParent(), Utils.getSha1Filename(urlString));

					dm.download(is, cacheFile, page);

					// Checking the flag and renaming under the lock keeps stop from slipping in
					// between; a stopped page leaves only the temporary file.
					synchronized (this) {
						if (!isStopped) {
							if (cacheFile.renameTo(page.getHighResImage())) {
								page.setComplete();
							}
						}
					}

					synchronized (this) {
						if (isStopped) {
							// Download stopped by earlier priority download?
							return;
						}
					}
					// Increments the loaded-page counter two owner levels up and then reports a
					// zero-byte progress event for the finished page.
					page.getOwner().getOwner().incCountLoadedPages();
					notifyByteProgressObserver(0, page);
				}
				// Priority pages are reported only to priority observers, all others only to
				// general observers.
				if (isPriority) {
					Log.d("TailoredEpaper", "Notifiy Priority Page Observers about page; " + page.getNumber());
					dm.notifiyPriorityObserver(page);
				} else {
					dm.notifyObserver(page);
				}

			} catch (Throwable e) {
				Log.d("TailoredEpaper", "## Exception ?", e);
				dm.notifiyObserver(page, e);
			} finally {
				// The stream may already have been closed and nulled by stop, hence the null check
				// under the same lock.
				synchronized (this) {
					if (is != null) {
						try {
							Log.v("TailoredEpaper", "Closing inputstream for page" + page.getNumber());
							is.close();
						} catch (Exception e) {
							Log.d("TailoredEpaper", "Closing failed", e);
						}
					}
				}
			}
		}

		@Override
		public synchronized void stop() {
			try {
				isStopped = true;
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				Log.w("TailoredEpaper", "Stopping download failed", e);
			}
		}

		@Override
		public String toString() {
			return "Page " + page.getNumber();
		}

		@Override
		public String info() {
			return "Seite " + page.getNumber();
		}
	}

	/**
	 * Fetches an issue archive, unpacks it into the issue directory and then downloads the first
	 * page of the first sub-issue on the same thread.
	 */
	protected class IssueDownload implements DownloadRunnable {
		private IIssue issue;
		InputStream is = null;
		boolean isStopped;

		public IssueDownload(IIssue issue) {
			this.issue = issue;
		}

		public void run() {
			try {
				synchronized (this) {
					isStopped = false;
				}
				Log.v(TAG, "Starting download issue: " + issue.getKey());
				String urlString = issue.getDownloadPath();
				File cacheFile = getCacheFile(urlString);
				is = getInputStream(urlString);
				download(is, cacheFile);
				// Unpacking and the first page run while holding this object's lock, so a
				// concurrent stop waits until they finish and only takes effect before this block.
				synchronized (this) {
					if (!isStopped) {

						File issueDir = issue.getDirectory();
						if (!issueDir.exists()) {
							issueDir.mkdirs();
						}
						Utils.unzip(cacheFile, issueDir);

						// An issue without sub-issues or pages makes get(0) throw; the catch below
						// reports it and clears lastIssue.
						ISubIssue subIssue = issue.getSubIssues().get(0);
						IPage page = subIssue.getPages().get(0);
						PageDownload p = new PageDownload(AbstractDownloadManager.this, page, false);
						// Run directly rather than queued, so it never becomes the worker's
						// current download.
						p.run();
					}
				}
				// Issue observers are notified even when the download was stopped, as long as no
				// exception was thrown.
				cacheFile.delete();
				notifyObserver(issue);
			} catch (Exception e) {
				Log.d(TAG, "Download issue stopped", e);
				notifiyObserver(issue, e);
				// Cleared so a later request for the same issue is queued again instead of being
				// treated as a duplicate.
				lastIssue = null;
			}
		}

		@Override
		public synchronized void stop() {
			isStopped = true;
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.w(TAG, "Closing stream on stopping download failed");
				}
			}
		}

		@Override
		public String toString() {
			return "Issue " + (issue != null ? issue.getKey() : " NULL");
		}

		@Override
		public String info() {
			return issue.getRegion() + " " + issue.getDate();
		}

	}

	protected class WorkerThread implements Runnable {

		private static final int NOTIFICATION = 0;
		/**
		 * Shared between callers and the worker thread; changes go through the synchronized
		 * methods, while take in run is outside the monitor so adding never waits on the blocked
		 * worker.
		 */
		private LinkedBlockingQueue<DownloadRunnable> waitingQueue = new LinkedBlockingQueue<DownloadRunnable>();
		private DownloadRunnable currentDownload;
		AbstractDownloadManager dm;

		public WorkerThread(AbstractDownloadManager dm) {
			this.dm = dm;
		}

		public synchronized void clearQueue() {
			waitingQueue.clear();
		}

		public synchronized void stopDownload() {
			if (currentDownload != null) {
				currentDownload.stop();
				currentDownload = null;
			}
		}

		public synchronized boolean isWorking() {
			return currentDownload != null || !waitingQueue.isEmpty();
		}

		public synchronized void add(DownloadRunnable run) {
			waitingQueue.add(run);
		}

		/**
		 * Example: with A running and B, C waiting, a priority P gives the queue P, A, B, C; A is
		 * stopped, and when its run returns the worker takes P next.
		 */
		public synchronized void add(DownloadRunnable download, boolean priority) {
			Log.v("TailoredEpaper", "Adding to queue: " + download.toString());
			if (priority) {
				// Copy all elements to temporary list
				List<DownloadRunnable> tmpList = new ArrayList<DownloadRunnable>();
				waitingQueue.drainTo(tmpList);
				// Stop current action and add priority download to queue
				DownloadRunnable stoppingDownload = currentDownload;
				if (stoppingDownload != null) {
					Log.v("TailoredEpaper", "Stoppping download of " + download.toString());
					stoppingDownload.stop();
				}
				waitingQueue.add(download);
				if (stoppingDownload != null) {
					Log.v("TailoredEpaper", "Add stopped to queue: " + download.toString());
					waitingQueue.add(stoppingDownload);
				}
				// Add temp list to waiting queue
				waitingQueue.addAll(tmpList);

			} else {
				waitingQueue.add(download);
			}
		}

		public void run() {
			try {
				Context ctx = AbstractDownloadManager.this;
				Intent i = new Intent(ACTION_CANCEL);
				PendingIntent pi = PendingIntent.getService(ctx, 0, i, 64);
				while (true) {
					// The notification is cancelled only when the queue is empty before blocking,
					// so it stays visible across consecutive jobs.
					if (waitingQueue.isEmpty() && showNotification) {
						nm.cancel(NOTIFICATION);
					}
					// Blocks until a job arrives; the loop ends only through an exception.
					DownloadRunnable o = waitingQueue.take();
					Log.v(TAG, o.toString());
					synchronized (this) {
						currentDownload = o;
					}
					if (showNotification) {
						// Rebuilt for each job from the first notification's icon, ticker and
						// time; the title names the job through info and tapping sends the cancel
						// action.
						notification = new NotificationCompat.Builder(ctx).setSmallIcon(notification.icon)
								.setTicker(notification.tickerText).setWhen(notification.when)
								.setContentTitle("Lade " + o.info()).setContentText("Drücken zum Abbrechen.")
								.setContentIntent(pi).build();
						nm.notify(NOTIFICATION, notification);
					}
					// Runs outside the monitor so other threads can add jobs or stop this one
					// meanwhile.
					o.run();
					synchronized (this) {
						currentDownload = null;
					}
				}
			} catch (Exception e) {
				Log.e("TailoredEpaper", "WorkerThread fininshed unexpected", e);
				dm.notifiyObserver(null, e);
			} finally {
				if (showNotification) {
					nm.cancel(NOTIFICATION);
				}
			}
		}
	}

	@Override
	public Bitmap readHighResImage(IPage p, int sampleSize) {

		// Returns null when the page has no image file or decoding fails.
		File highResImage = p.getHighResImage();
		Bitmap highResBitmap = null;
		if (highResImage != null) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			// A sample size of 2 halves each side, so a 2000x3000 page decodes to 1000x1500
			// pixels.
			options.inSampleSize = sampleSize;

			// if Honeycomb
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				options.inMutable = true;
			}

			if (Application.isSmartPhone()) {
				// RGB_565 uses 2 bytes per pixel instead of the default 4, so a 1000x1500 bitmap
				// needs about 3 MB instead of 6 MB.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}

			options.inPurgeable = true;

			try {
				highResBitmap = BitmapFactory.decodeFile(highResImage.getAbsolutePath(),
						options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return highResBitmap;
	}
}
