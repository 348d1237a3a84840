/*
 * Contract for the download service that fetches kiosks, magazines, issues, pages, add-ons and
 * plain files, and reads page images and cache files. Progress is reported to registered
 * observers, with separate register and unregister methods for ordinary and priority observers.
 * DefaultObserver implements every callback as empty, so a listener can override only the events
 * it needs.
 */
package at.apa.pdfwlclient;

import android.graphics.Bitmap;

import at.apa.pdfwlclient.data.AddOn;

import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.Kiosk;

import java.io.File;
import java.util.List;

public interface IDownloadManager {

    /**
     * Receives download events: bytes received per page, finished pages and priority pages,
     * finished issues, and errors with their source object.
     */
    interface Observer {
        void bytesDownloaded(int count, IPage page);

        void pageDownloaded(IPage page);

        void priorityPageDownloaded(IPage page);

        void error(Object soure, Throwable t);

        void issueDownloaded(IIssue issue);

    }


    void registerObserver(Observer o);

    void unRegisterObserver(Observer o);

    void registerPriorityObserver(Observer o);

    void unRegisterPriorityObserver(Observer o);

    /**
     * Empty callbacks; extend it and override only the needed events.
     */
    class DefaultObserver implements Observer {
        @Override
        public void bytesDownloaded(int count, IPage page) {
        }

        @Override
        public void pageDownloaded(IPage page) {
        }

        @Override
        public void priorityPageDownloaded(IPage page) {
        }

        @Override
        public void error(Object soure, Throwable t) {
        }

        @Override
        public void issueDownloaded(IIssue issue) { /* nop */ }
	}

	void downloadPage(IPage page, boolean deepdownload);

	boolean isWorking();

	void downloadIssue(IIssue issue) throws Exception;

	List<? extends IIssue> downloadMagazine(String magazine) throws Exception;

	void downloadAllPages(IIssue issue);

	/**
	 * Fetches the kiosk and returns it.
     */
    Kiosk downloadKiosk(String kiosk) throws Exception;

    void stopDownloads();

    IIssue getLastIssue() ;

    Kiosk getKiosk();

    /**
     * Unlike the overload below, this variant chooses the target file itself and returns it.
     */
    File download(String url) throws Exception;

    void download(String url, File localFile) throws Exception;

    void downloadAddon(AddOn addon) throws Exception;

    /**
     * Returns a Bitmap of the page's high-resolution image; sampleSize is passed through
     * unchanged.
     */
    Bitmap readHighResImage(IPage page, int sampleSize);

    /**
     * Reads a cached file from the service. Please remember to ensure existence and caller code to delete file if necessary.
     */
    File getCacheFile(String filename) throws Exception;
}
