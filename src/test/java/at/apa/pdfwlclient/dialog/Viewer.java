package at.apa.pdfwlclient.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;

import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.IDownloadManager;
import at.apa.pdfwlclient.SmartphoneJPGViewerActivity;
import at.apa.pdfwlclient.TabletJPGViewerActivity;
import at.apa.pdfwlclient.data.AddOn;

import com.fenlavik.salzburgerwoche.Application;
import com.fenlavik.salzburgerwoche.Host;
import com.fenlavik.salzburgerwoche.xml.IssueImpl;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: downloads issue swfn-2012-10-11 as the app does and opens it in the viewer. */
final class Viewer {
	static final String KEY = "swfn-2012-10-11";
	static final String ADDONS = "http://feeds.example/tapps/addons/";

	final BaseJPGViewerActivity activity;
	final IIssue issue;

	private Viewer(BaseJPGViewerActivity activity, IIssue issue) {
		this.activity = activity;
		this.issue = issue;
	}

	static Viewer open() throws Exception {
		Host.startFeeds();
		Host.idle();
		// a device has an id (AddOn.setUrl fills it in for {UDID})
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
		IssueImpl feedIssue = new IssueImpl(Application.getDownloadDirectory(), KEY);
		feedIssue.setDownloadPath("http://feeds.example/tapps/issues/" + KEY + ".zip");
		feedIssue.setImageUrl("http://feeds.example/tapps/img/flachgau.jpg");
		final IIssue[] done = new IIssue[1];
		Application.getDownloadManager().registerObserver(new IDownloadManager.Observer() {
			public void bytesDownloaded(int bytes, IPage page) {
			}

			public void error(Object source, Throwable e) {
				throw new AssertionError(e);
			}

			public void issueDownloaded(IIssue issue) {
				done[0] = issue;
			}

			public void pageDownloaded(IPage page) {
			}

			public void priorityPageDownloaded(IPage page) {
			}
		});
		Application.getDownloadManager().downloadIssue(feedIssue);
		Host.idleUntil(() -> done[0] != null, 20000);
		Application.getEpaperHandler().setCurrentIssue(done[0]);
		Activity kiosk = Robolectric.buildActivity(Activity.class).setup().get();
		BaseJPGViewerActivity.startViewer(kiosk, KEY);
		Class<? extends BaseJPGViewerActivity> type = Application.isSmartPhone()
				? SmartphoneJPGViewerActivity.class : TabletJPGViewerActivity.class;
		BaseJPGViewerActivity viewer = Host.startNext(type, 10000);
		Host.idleFor(500);
		return new Viewer(viewer, done[0]);
	}

	IPage page(int nr) {
		return issue.getPageForPageNumber("" + nr);
	}

	/** A tap on the block, as the viewer hands it on; returns the dialog it shows. */
	Dialog tap(Block block) {
		Application.getEpaperHandler().showArticle(activity,
				new DialogPositionObject(block.getOwner(), 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0),
				issue, block.getOwner(), block);
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	/** A block of the given type on page nr, as a caller builds it. */
	Block block(int nr, String type) {
		Block block = new Block(page(nr));
		block.setPolygon(20, 40, 260, 150);
		block.setType(type);
		return block;
	}

	static AddOn addOn(AddOn addOn, String type, String filename, String url) {
		addOn.setType(type);
		addOn.setFilename(filename);
		addOn.setDoneFileName(filename);
		addOn.setUrl(url);
		return addOn;
	}
}
