/*
 * Runs downloads for an e-paper app as an Android service: one low-priority worker thread takes
 * issue and page jobs from a blocking queue and runs them one at a time, showing a notification
 * whose tap sends ACTION_CANCEL back to the service. Callers on other threads add jobs, and a
 * priority page request stops the running job and puts it back behind the new one. Results, byte
 * progress and errors reach two observer sets, each locked on itself, usually on the worker
 * thread. Kiosk and magazine XML fetches, add-on and start-screen archive downloads and high-res
 * image decoding run on the caller's thread instead. Clients bind through LocalBinder to reach the
 * instance; onCreate must run before any method that uses the worker.
 */
package com.fenlavik.salzburgerwoche;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import at.apa.pdfwlclient.IDownloadManager;
import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.data.StartscreenData;
import at.apa.pdfwlclient.util.Utils;

import com.fenlavik.salzburgerwoche.xml.KioskHandler;
import com.selvivex.epaper.Helper;
import com.selvivex.epaper.model.Advertisement;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.Kiosk;
import com.selvivex.epaper.model.NewsItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

public class DownloadManager extends Service implements IDownloadManager {

    /**
     * Intent action used by the notification's PendingIntent; onStartCommand answers it by
     * clearing the queue and stopping the running job.
     */
    public static final String ACTION_CANCEL = "com.selvivex.salzburgerwoche.action.CANCEL_DOWNLOAD";
    private String TAG = DownloadManager.class.getName();
    private final IBinder mBinder = new LocalBinder();
    /**
     * Hands bound clients the service object itself, so callers in the same process invoke its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public DownloadManager getService() {
            return DownloadManager.this;
        }
    }

    /**
     * Set only in startThread from onCreate; isWorking, downloadIssue, downloadPage and
     * stopDownloads dereference it, so they need onCreate to have run.
     */
    private WorkerThread worker;
    private Thread workerThread;
    /**
     * General observers get every callback except priorityPageDownloaded, which goes only to
     * priorityObservers and only for pages queued with priority.
     */
    private Set<IDownloadManager.Observer> observer = new HashSet<IDownloadManager.Observer>();
    private Set<IDownloadManager.Observer> priorityObservers = new HashSet<IDownloadManager.Observer>();
    private File downloadDirectory;
    private File cacheDirectory;
    /**
     * Issue most recently queued by downloadIssue; a failing IssueDownload clears it only if it is
     * still the same object.
     */
    private IIssue lastIssue;
    private SQLiteDatabase db;
    private Kiosk lastKiosk;
    private NotificationManager nm;

    public DownloadManager() {
        downloadDirectory = Application.getDownloadDirectory();
        cacheDirectory = Application.getCacheDirectory();
    }

    private void startThread() {
        worker = new WorkerThread(this);
        workerThread = new Thread(worker, "WorkerThread");
        // Lowest thread priority keeps the copy loops from competing with the UI thread.
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before startThread, because the worker's run uses nm at once to cancel
        // or post the notification.
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        startThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "DownloadManager started with intent" + intent);
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction()))  {
                stopDownloads();
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which is why
        // the action is only checked on a non-null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * True while a job is running or any job is waiting, whether issue or page.
     */
    public boolean isWorking() {
        return worker.isWorking();
    }

    /**
     * Downloads are stopped and the worker thread is ended before the service leaves the
     * foreground and is torn down.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "DownloadManager.onDestroy()");
        stopDownloads();
        // Interrupting wakes the worker from waitingQueue.take() with an InterruptedException,
        // which ends its loop, reports an error with a null source to observers and cancels the
        // notification.
        workerThread.interrupt();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Downloads the Addons of the page's blocks and news items that have the 'offline'-flag set,
     * or all of them if offline download is activated for the current network type.
     *
     * @param page The current page
     */
    public void checkDownloadAddons(IPage page) throws Exception {
        // Read once per call, so the setting applies alike to every block and news item of the
        // page.
        boolean offlineDownload = Application.offlineDownloadAddon();
        Log.i("SalzburgerWoche", "Offline download for current network type activated:" + offlineDownload);
        // blocks
        Vector<Block> blocks = page.getBlocks();
        for (Block block : blocks) {
            downloadAddons(block.getAddOns(), offlineDownload);
        }
        // news items
        Vector<NewsItem> newsItems = page.getNewsItems();
        for (NewsItem ni : newsItems) {
            downloadAddons(ni.getAddOns(), offlineDownload);
        }
    }

    /**
     * Downloads the given addons, skipping those not flagged offline unless offline download is activated.
     * @param addons the addons to download
     * @param offlineDownload whether all addons should be downloaded
     */
    private void downloadAddons(Vector<AddOn> addons, boolean offlineDownload) {
        for (AddOn addOn : addons) {
            // An add-on is skipped only when neither its own offline flag nor the global setting
            // is set.
            if (!addOn.isOffline() && !offlineDownload) {
                continue;
            }

            try {
                Log.v("SalzburgerWoche", "Downloading AddOn: " + addOn);
                downloadAddon(addOn);
            } catch (Exception e) {
                Log.w("SalzburgerWoche", "Downloading AddOn failed", e);
            }
        }
    }

    @Override
    public void downloadAllPages(IIssue issue) {
    }

    @Override
    public IIssue getLastIssue() {
        return lastIssue;
    }

    @Override
    public void downloadIssue(IIssue issue) {
        // A repeat request for the issue with the same key as lastIssue, while the worker is busy,
        // is not queued again; since isDownloaded returns false for every issue, such a repeat has
        // no effect. Busy can also mean only page jobs are pending.
        if (isWorking() && lastIssue != null && issue.getKey().equals(lastIssue.getKey())) {
            if (isDownloaded(lastIssue)) {
                notifyObserver(issue);
            }
        } else {
            lastIssue = issue;
            // Issues always go to the tail of the queue at normal priority.
            worker.add(new IssueDownload(issue), false);
        }
    }

    private boolean isDownloaded(IIssue issue) {
        // Returns false for every issue.
        return false;
    }

    @Override
    public void downloadPage(IPage page, boolean priority) {
        // A page already on disk is reported to the general observers at once on the caller's
        // thread, even when priority was requested, and no job is queued.
        if (!page.exists()) {
            worker.add(new PageDownload(this, page, priority), priority);
        } else {
            notifyObserver(page);
        }

    }

    public void downloadAddon(AddOn addOn) throws Exception {
        String type = addOn.getType();

        // Slideshow and link add-ons arrive as zip archives; the done file in the owning issue
        // shows they were unpacked before. If it is missing, the archive goes to the SHA-1-named
        // cache file, is unzipped into the download directory, and the cache file is removed. This
        // type test ignores case, the video test below does not.
        if (type.equalsIgnoreCase("slideshow") || type.equalsIgnoreCase("link")) {
            String doneFile = addOn.pathOfFileInOwningIssue(addOn.getDoneFileName());
            Log.v("SalzburgerWoche", "check for " + doneFile);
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
            Log.v("SalzburgerWoche", "check for " + urlString +" as " + file.getAbsolutePath());
            // A video is fetched again when missing or when its length differs from the expected
            // size, e.g. a 500-byte file for a 1000-byte add-on is downloaded again in full.
            if (!file.exists() || file.length() != addOn.getBytesOfAddOn() ) {
                download(getInputStream(addOn.getUrl()), file);
            }
        }
    }

    public void downloadStartScreen(StartscreenData data) throws Exception {
        File landscapeDir = new File(downloadDirectory, "startscreen/landscape");
        File portraitDir = new File(downloadDirectory, "startscreen/portrait");

        File landscapeCache = getCacheFile(data.landscapeUrl);
        File portraitCache = getCacheFile(data.portraitUrl);


        // Both archives are fetched before the old startscreen folder is deleted, so a failed
        // download throws and leaves the previous screens in place.
        download(getInputStream(data.landscapeUrl), landscapeCache);
        download(getInputStream(data.portraitUrl), portraitCache);
        Utils.delete(new File(downloadDirectory, "startscreen"));

        // Each orientation unpacks into its own subfolder of the freshly emptied startscreen
        // directory.
        Utils.unzip(landscapeCache, landscapeDir);
        Utils.unzip(portraitCache, portraitDir);
        landscapeCache.delete();
        portraitCache.delete();
    }

    @Override
    public void stopDownloads() {
        // The queue is emptied before the current job is stopped, so the worker finds nothing to
        // take once that job returns and blocks in take.
        worker.clearQueue();
        worker.stopDownload();
    }

    @Override
    public void registerObserver(Observer o) {
        Log.d(TAG, "Register observer:" + o + "(" + observer.size() + ")");
        synchronized (observer) {
            observer.add(o);
        }
    }

    @Override
    public void unRegisterObserver(Observer o) {
        Log.d(TAG, "UnRegister observer:" + o + "(" + observer.size() + ")");
        synchronized (observer) {
            observer.remove(o);
        }
    }

    @Override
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

    @Override
    public void unRegisterPriorityObserver(Observer o) {
        synchronized (priorityObservers) {
            priorityObservers.remove(o);
        }
    }

    /**
     * Callbacks run on the calling thread while the set is locked; a callback must not add or
     * remove observers of the same set, as that would break the iteration with
     * ConcurrentModificationException. The same holds for the notify methods below.
     */
    private void notifiyPriorityObserver(IPage page) {
        synchronized (priorityObservers) {
            for (Observer o : priorityObservers) {
                o.priorityPageDownloaded(page);
            }
        }
    }

    private void notifyObserver(IPage page) {
        synchronized (observer) {
            for (Observer o : observer) {
                o.pageDownloaded(page);
            }
        }
    }

    private void notifyObserver(IIssue issue) {
        synchronized (observer) {
            for (Observer o : observer) {
                o.issueDownloaded(issue);
            }
        }
    }

    private void notifiyObserver(Object source, Throwable e) {
        synchronized (observer) {
            for (Observer o : observer) {
                o.error(source, e);
            }
        }
    }

    /**
     * diff is the number of bytes just written for the page; PageDownload sends 0 once after a
     * page is stored.
     */
    private void notifyByteProgressObserver(int diff, IPage page) {
        synchronized (observer) {
            for (Observer o : observer) {
                o.bytesDownloaded(diff, page);
            }
        }
    }

    private InputStream getInputStream(String urlString) throws Exception {
        // random parameter avoids cached responses
        URL url = new URL(urlString + "?random=" + new Random().nextLong());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDefaultUseCaches(false);
        conn.setIfModifiedSince(0);
        conn.setUseCaches(false);
        conn.addRequestProperty("Cache-Control", "no-cache");
        // The caller owns the returned stream and must close it; an HTTP error surfaces here as an
        // exception.
        return conn.getInputStream();
    }


    /**
     * Downloads given url and returns file, where the result is stored.
     */
    public File download(String url) throws Exception {
        // The cache name is derived from the URL, so repeated downloads of one URL overwrite the
        // same file.
        File cacheFile = getCacheFile(url);

        download(url, cacheFile);

        return cacheFile;
    }
    public void download(String url, File dest) throws Exception {
        download(getInputStream(url), dest);
    }


    /**
     * Copies in 4 KiB chunks until read returns -1, then closes both streams even on failure,
     * leaving any partial file in place. A job's stop closes the input from another thread, which
     * makes read throw and ends the copy.
     */
    private void download(InputStream is, File cacheFile) throws Exception {

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(cacheFile);
            byte buffer[] = new byte[4 * 1024];
            while (true) {
                int rc = is.read(buffer);
                if (rc == -1) {
                    break;
                }
                fos.write(buffer, 0, rc);
            }
        } finally {
            closeAndIgnoreException(is, fos);

        }
    }

    /**
     * Same copy loop, reporting each chunk to the progress observers, e.g. a 10000-byte image
     * reports 4096, 4096 and then 1808.
     */
    private void download(InputStream is, File cacheFile, IPage page) throws Exception {

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(cacheFile);
            byte buffer[] = new byte[4 * 1024];
            while (true) {
                int rc = is.read(buffer);
                if (rc == -1) {
                    break;
                }
                fos.write(buffer, 0, rc);
                notifyByteProgressObserver(rc, page);
            }
        } finally {
            closeAndIgnoreException(is, fos);

        }
    }

    /**
     * The input is closed before the output; a failing close is only logged, so the other stream
     * still gets closed.
     */
    private void closeAndIgnoreException(InputStream is, OutputStream os) {
        closeAndIgnoreException(is);
        closeAndIngoreException(os);
    }

    private void closeAndIngoreException(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception closing outputstream", e);
        }
    }

    private void closeAndIgnoreException(InputStream is) {
        try {
            // The input stream must be non-null; a NullPointerException here would only be logged.
            is.close();
        } catch (Exception e) {
            Log.v(TAG, "Exception while closing inputstream", e);
        }
    }

    public File getCacheFile(String urlString) throws Exception {
        // Deterministic: the same URL always maps to the same file in the cache directory.
        return new File(cacheDirectory, Utils.getSha1Filename(urlString));
    }

    @Override
    public Kiosk downloadKiosk(String url) throws Exception {

        KioskHandler handler = new KioskHandler();
        // The whole response is read into a string before SAX parsing; the parsed kiosk is kept
        // for getKiosk.
        String responseString =  request(url);
        Helper.parse(new InputSource(Utils.generateInputStream(responseString)), handler);

        lastKiosk = handler.getKiosk();
        return lastKiosk;
    }

    @Override
    public List<? extends IIssue> downloadMagazine(String url) throws Exception {
        // The handler gets the download directory, so issue objects it builds can point at their
        // local storage.
        com.fenlavik.salzburgerwoche.xml.EpaperHandler handler = new com.fenlavik.salzburgerwoche.xml.EpaperHandler(downloadDirectory);
        String responseString = request(url);
        Helper.parse(new InputSource(Utils.generateInputStream(responseString)), handler);
        return handler.getIssues();
    }

    @Override
    public Kiosk getKiosk() {
        return lastKiosk;
    }

    private void notifyProgress(String identifier, int progress, int total) {
    }

    /**
     * Fetches a URL with a 5 second connect timeout and a 35 second timeout between reads, and
     * returns the body, un-gzipped by Utils, as a string. The status line is only logged; whatever
     * body arrives is returned.
     */
    private String request(String url)throws Exception {
        // Create a new HttpClient with timeouts
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.

        int timeoutSocket = 35000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);



        HttpGet httpGet = new HttpGet(url);
        Log.d("SalzburgerWoche", "executing request" + httpGet.getRequestLine());

        HttpResponse response = httpclient.execute(httpGet);
        HttpEntity entity = response.getEntity();
        Log.i("SalzburgerWoche", "Response Status:" + response.getStatusLine());
        for (Header h : response.getAllHeaders()) {
            Log.v("SalzburgerWoche", "Response Header: " + h.getName() + ": " + h.getValue());
        }
        Log.i("Reponse Header", "END...");
        Log.i("SalzburgerWoche", "Length: " + entity.getContentLength());
        DataInputStream result = null;


        // Only a streaming entity is read; otherwise result stays null when handed to
        // convertStreamToString.
        if (entity.isStreaming()) {
            result = new DataInputStream(Utils.getUngzippedContent(entity));
        }

        return Utils.convertStreamToString(result);
    }

    /**
     * No-op observer, so a subclass overrides only the callbacks it needs.
     */
    public static class DefaultObserver implements Observer {

        public void error(Object soure, Throwable e) {
        }

        public void bytesDownloaded(int diff, IPage page) {
        }

        public void pageDownloaded(IPage page) {
        }

        public void priorityPageDownloaded(IPage page) {
        }

        public void issueDownloaded(IIssue issue) {
        }
    }

    /**
     * Owns the job queue shared by caller threads and the worker; its methods lock on this object,
     * while take itself runs outside the lock so adds can go on while the worker waits.
     */
    private class WorkerThread implements Runnable {
        DownloadManager dm;

        public WorkerThread(DownloadManager dm) {
            this.dm = dm;
        }

        /**
         * One fixed id, so each job's notification replaces the previous one.
         */
        private static final int NOTIFICATION = 0;
        private LinkedBlockingQueue<DownloadRunnable> waitingQueue = new LinkedBlockingQueue<DownloadRunnable>();
        private DownloadRunnable currentDownload;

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
            return (currentDownload != null) || !waitingQueue.isEmpty();
        }

        public synchronized void add(DownloadRunnable run) {
            // Plain append, with none of the reordering the priority path does.
            waitingQueue.add(run);
        }

        public synchronized void add(DownloadRunnable download, boolean priority) {
            Log.v("SalzburgerWoche", "Adding to queue: " + download.toString());
            // The new job goes first, then the interrupted one, then the earlier waiting ones in
            // their old order. E.g. with A running and B, C waiting, a priority P yields P, A, B,
            // C; A's run returns once its stream is closed, the worker takes P, and A later runs
            // again from the start.
            if (priority) {
                List<DownloadRunnable> waitingDownloads = new ArrayList<DownloadRunnable>();
                waitingQueue.drainTo(waitingDownloads);
                DownloadRunnable stoppingDownload = currentDownload;
                if (stoppingDownload != null) {
                    Log.v("SalzburgerWoche", "Stoppping download of " + download.toString());
                    stoppingDownload.stop();
                }
                waitingQueue.add(download);
                if (stoppingDownload != null) {
                    Log.v("SalzburgerWoche", "Add stopped to queue: " + download.toString());
                    waitingQueue.add(stoppingDownload);
                }

                waitingQueue.addAll(waitingDownloads);
            } else {
                waitingQueue.add(download);
            }
        }

        @Override
        public void run() {
            try {

                int icon = R.drawable.icon;
                CharSequence tickerText = getResources().getString(R.string.notification_msg);
                long when = System.currentTimeMillis();
                NotificationCompat.Builder notification = new NotificationCompat.Builder(DownloadManager.this)
                        .setSmallIcon(icon).setTicker(tickerText).setWhen(when);

                Intent i = new Intent(ACTION_CANCEL);
                PendingIntent pi = PendingIntent.getService(DownloadManager.this, 0, i, 64);

                while (true) {
                    // The notification is cancelled only when nothing waits, so it stays up while
                    // jobs are pending or running.
                    if (waitingQueue.isEmpty()) {
                        nm.cancel(NOTIFICATION);
                    }
                    // Blocks until a job arrives; an interrupt from onDestroy exits through the
                    // catch below.
                    DownloadRunnable o = waitingQueue.take();
                    Log.v(TAG, o.toString());
                    synchronized (this) {
                        currentDownload = o;
                    }

                    notification.setContentTitle("Lade " + o.info())
                            .setContentText("Drücken zum Abbrechen.").setContentIntent(pi);
                    nm.notify(NOTIFICATION, notification.build());
                    // Runs the job on this thread; the next take happens only after it returns, so
                    // at most one job runs at once.
                    o.run();

                    synchronized (this) {
                        currentDownload = null;
                    }
                }
            } catch (Exception e) {
                Log.e("SalzburgerWoche", "WorkerThread fininshed unexpected", e);
                dm.notifiyObserver(null, e);
            } finally {
                nm.cancel(NOTIFICATION);
            }
        }
    }

    /**
     * Decodes the page's high-res file or returns null when it has none or decoding fails.
     * sampleSize 2 decodes at half width and height, a quarter of the pixels; on smartphones
     * RGB_565 uses two bytes per pixel instead of four.
     */
    public Bitmap readHighResImage(IPage page, int sampleSize) {

        File highResImage = page.getHighResImage();
        Bitmap highResBitmap = null;
        if (highResImage != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[16*1024];
            options.inSampleSize = sampleSize;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              options.inMutable = true;
            }
            if (Application.isSmartPhone()) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            }

            options.inPurgeable = true;

            try {
                highResBitmap = BitmapFactory.decodeFile(highResImage.getAbsolutePath(), options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return highResBitmap;
    }


    /**
     * stop may be called from another thread while run works on the worker thread; info supplies
     * the notification title.
     */
    private interface DownloadRunnable extends Runnable {
        public void stop();

        public String info();
    }

    private class IssueDownload implements DownloadRunnable {
        private IIssue issue;
        /**
         * Stream, wich is currently used for downloading the issue.
         */
        InputStream is = null;

        /**
         * Set by stop under the object lock and read under the same lock in run.
         */
        boolean isStopped;

        public IssueDownload(IIssue issue) {
            this.issue = issue;
        }

        /**
         * An IssueDownload stopped by a priority add is put back in the queue and run again, so
         * the stop flag is reset here before any work, as in PageDownload.
         */
        public void run() {
            try {
                synchronized (this) {
                    // Reset under the lock, since stop may run concurrently from another thread.
                    isStopped = false;
                }
                Log.v(TAG, "Starting download issue: " + issue.getKey());
                // Downloads the issue archive to its cache file; a stop during the copy closes the
                // stream, so download throws into the catch below.
                String urlString = issue.getDownloadPath();
                File cacheFile = getCacheFile(urlString);
                is = getInputStream(urlString);
                download(is, cacheFile);
                synchronized (this) {
                    // If stopped after the copy finished, unpacking is skipped, but the cache file
                    // is still deleted and observers still get issueDownloaded.
                    if (!isStopped) {
                        File issueDir = issue.getDirectory();
                        if (!issueDir.exists()) {
                            issueDir.mkdirs();
                        }
                        // Unpacking and the first page download run under the lock, so a stop from
                        // another thread waits until both end.
                        Utils.unzip(cacheFile, issueDir);
                        // Expects at least one sub-issue with at least one page; otherwise the
                        // index exception is reported as an error for the issue.
                        IPage firstPage = issue.getSubIssues().get(0).getPages().get(0);
                        new PageDownload(DownloadManager.this, firstPage, false).run();
                    }
                }
                cacheFile.delete();
                notifyObserver(issue);
            } catch (Exception e) {
                Log.d(TAG, "Download issue stopped", e);
                notifiyObserver(issue, e);
                // Clearing lastIssue lets a later downloadIssue call for the same key queue the
                // issue again; a later requested issue stays lastIssue.
                if (lastIssue == issue) {
                    lastIssue = null;
                }
            }

        }

        /**
         * Closing the stream from another thread makes the blocked read in the copy fail, ending
         * the job.
         */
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
            return "Issue " + (issue == null ? " NULL" : issue.getKey());

        }

        public String info() {
            return issue.getRegion() + " " + issue.getDate();
        }


    }

    /**
     * One page job: fetches the page's ad PDFs when missing, then its high-res image, and reports
     * to priority or general observers depending on how it was queued.
     */
    public class PageDownload implements DownloadRunnable {
        private DownloadManager dm;
        private IPage page;

        private InputStream is;
        private boolean isPriority;

        private boolean isStopped = false;

        public PageDownload(DownloadManager dm, IPage page, boolean isPriority) {
            this.dm = dm;
            this.page = page;
            this.isPriority = isPriority;
        }

        public void run() {
            try {
                synchronized (this) {
                    // A stopped job may be requeued by a priority add and run again, so the flag
                    // starts cleared on each run.
                    isStopped = false;
                }

                //download ad
                try {

                    Advertisement ad = page.getAd();
                    if (ad != null) {
                        if (!ad.portraitFile.exists())  {
                            // Each ad PDF is written under a URL-derived name in the page
                            // directory and then renamed to its final file; either ad failing is
                            // only logged and the page image still loads.
                            File port = new File(page.getDirectory(), Utils.getSha1Filename(ad.pdfPortrait));
                            dm.download(dm.getInputStream(ad.pdfPortrait), port);
                            port.renameTo(ad.portraitFile);
                        }
                        if (!ad.landscapeFile.exists()) {
                            File land = new File(page.getDirectory(), Utils.getSha1Filename(ad.pdfLandscape));
                            dm.download(dm.getInputStream(ad.pdfLandscape), land);
                            land.renameTo(ad.landscapeFile);
                        }
                    }
                } catch (Exception e) {
                    Log.w("Download ad failed", e);
                }

                String urlString = page.getImage();
                // Checked again because an earlier queued job may have stored the page meanwhile;
                // an empty or null image URL skips straight to notifying.
                if (urlString != null && urlString.length() > 0 && !page.exists()) {
                    is = dm.getInputStream(urlString);
                    // A stop that came while the connection was opening found no stream to close;
                    // this check catches it, and finally closes the stream.
                    synchronized (this) {
                        if (isStopped) {
                            return;
                        }
                    }

                    Log.v("SalzburgerWoche", "Starting page download");
                    String cacheName = Utils.getSha1Filename(urlString);
                    // The temporary file sits in the target image's directory, so the rename stays
                    // on one file system.
                    File cacheFile = new File(page.getHighResImage().getParent(), cacheName);
                    dm.download(is, cacheFile, page);
                    synchronized (this) {
                        // Marks the page complete only when not stopped and the rename succeeds,
                        // so an interrupted copy never becomes the page image.
                        if (!isStopped && cacheFile.renameTo(page.getHighResImage())) {
                            page.setComplete();
                        }
                    }

                    synchronized (this) {
                        if (isStopped) {
                            return;
                        }
                    }
                    //increment loaded counter
                    page.getOwner().getOwner().incCountLoadedPages();
                    // A zero-byte progress report signals that this page has finished loading.
                    dm.notifyByteProgressObserver(0, page);
                }

                // Priority pages reach only priority observers, others only general observers; the
                // early returns above skip both.
                if (isPriority) {
                    Log.d("SalzburgerWoche", "Notifiy Priority Page Observers about page; " + page.getNumber());
                    dm.notifiyPriorityObserver(page);
                } else {
                    dm.notifyObserver(page);
                }
            } catch (Throwable e) {
                Log.d("SalzburgerWoche", "## Exception ?", e);
                dm.notifiyObserver(page, e);
            } finally {
                // Locked so it does not race with stop, which may already have closed and cleared
                // the stream.
                synchronized (this) {
                    if (is != null) {
                        try {
                            Log.v("SalzburgerWoche", "Closing inputstream for page" + page.getNumber());
                            is.close();
                        } catch (Exception e) {
                            Log.d("SalzburgerWoche", "Closing failed", e);
                        }
                    }
                }
            }
        }

        /**
         * Closing the open stream makes the copy loop's read throw; clearing it keeps finally from
         * closing it again.
         */
        public synchronized void stop() {
            try {
                isStopped = true;
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException e) {
                Log.w("SalzburgerWoche", "Stopping download failed", e);

            }
        }

        @Override
        public String toString() {
            return "Page " + page.getNumber();
        }

        public String info() {
            return "Seite " + page.getNumber();
        }
    }

}
