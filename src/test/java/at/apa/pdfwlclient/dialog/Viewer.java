package at.apa.pdfwlclient.dialog;

import android.app.Dialog;
import android.provider.Settings;

import at.apa.pdfwlclient.BaseJPGViewerActivity;
import at.apa.pdfwlclient.SmartphoneJPGViewerActivity;
import at.apa.pdfwlclient.TabletJPGViewerActivity;
import at.apa.pdfwlclient.Viewers;
import at.apa.pdfwlclient.data.AddOn;

import com.fenlavik.salzburgerwoche.Application;
import com.fenlavik.salzburgerwoche.Host;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: the viewer of issue swfn-2012-10-11 (see Viewers.open) and the blocks a caller taps. */
final class Viewer {
	static final String KEY = Viewers.KEY;
	static final String ADDONS = "http://feeds.example/tapps/addons/";

	final BaseJPGViewerActivity activity;
	final IIssue issue;

	private Viewer(BaseJPGViewerActivity activity, IIssue issue) {
		this.activity = activity;
		this.issue = issue;
	}

	static Viewer open() throws Exception {
		// a device has an id (AddOn.setUrl fills it in for {UDID})
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
		Class<? extends BaseJPGViewerActivity> type = Application.isSmartPhone()
				? SmartphoneJPGViewerActivity.class : TabletJPGViewerActivity.class;
		return new Viewer(Viewers.open(type, false), Application.getEpaperHandler().getCurrentIssue());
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
