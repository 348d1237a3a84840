/*
 * Robolectric tests of the dialogs that a tap on a page block opens in a viewer of the downloaded
 * issue, on a phone unless a test sets tablet qualifiers. Each test attaches a news item or
 * add-ons to a block and taps it through Viewer. It then inspects the latest dialog through
 * Robolectric shadows: loaded URLs, visibilities, text zoom, window width and video state. The
 * last test parses the full-screen ad XML on its own with FullScreenPageHandler and checks which
 * page and close button it picks for each device type and orientation.
 */
package at.apa.pdfwlclient.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.data.FullScreenAdPage;
import at.apa.pdfwlclient.data.handler.FullScreenPageHandler;

import com.fenlavik.salzburgerwoche.Host;
import com.selvivex.epaper.Helper;
import com.selvivex.epaper.R;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.NewsItem;

import java.io.FileInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.xml.sax.InputSource;

/** The article and add-on dialogs of issue 6, each opened on a viewer of a downloaded issue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleDialogsTest {
	/**
	 * Add-on downloads are this prefix plus a file name. RSS is a path inside the unzipped
	 * slideshow, and it also forms the pdffaksimileapp URL that the sidebar sends.
	 */
	private static final String ADDONS = Viewer.ADDONS;
	private static final String RSS = "addons/slideshow-17/rss.xml";

	private static WebView web(Dialog d, int id) {
		return (WebView) d.findViewById(id);
	}

	/**
	 * The last URL the shadow recorded as loaded into the dialog's main web view.
	 */
	private static String url(Dialog d) {
		return shadowOf(web(d, R.id.jpg_viewer_webview_dialog_webview)).getLastLoadedUrl();
	}

	/**
	 * Sidebar links open a new dialog over the article, so after such a link this no longer
	 * returns the article dialog.
	 */
	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles the host afterwards so the work the click posts has run before the test asserts.
	 */
	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		Host.idle();
	}

	/** Job 1, id 9: previous and next walk the issue's articles, the viewer follows the page. */
	@Test
	public void articleWithPreviousAndNext() throws Exception {
		// Page 1's first block opens article 17. Next walks to 18, and two more presses reach 22,
		// while the viewer's page index follows to 1 and then 2. Previous is hidden on the first
		// article, and next on the last.
		Viewer v = Viewer.open();
		Dialog d = v.tap(v.page(1).getBlocks().get(0));
		Host.screenshot(d, "dialog-9-prevnext");
		assertTrue(url(d), url(d).endsWith(Viewer.KEY + "/html/17"));
		View prev = d.findViewById(R.id.jpg_viewer_dialog_previous_button);
		View next = d.findViewById(R.id.jpg_viewer_dialog_next_button);
		assertEquals(View.INVISIBLE, prev.getVisibility());
		click(d, R.id.jpg_viewer_dialog_next_button);
		assertTrue(url(d).endsWith("/html/18"));
		assertEquals(1, v.activity.getCurrentPageIndex());
		assertEquals(View.VISIBLE, prev.getVisibility());
		click(d, R.id.jpg_viewer_dialog_next_button);
		click(d, R.id.jpg_viewer_dialog_next_button);
		assertTrue(url(d).endsWith("/html/22"));
		assertEquals(2, v.activity.getCurrentPageIndex());
		assertEquals(View.INVISIBLE, next.getVisibility());
		click(d, R.id.jpg_viewer_dialog_previous_button);
		click(d, R.id.jpg_viewer_dialog_previous_button);
		assertTrue(url(d).endsWith("/html/18"));
		assertEquals(1, v.activity.getCurrentPageIndex());
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	/** Job 2, id 0: article, sidebar, text size, full screen, close; sidebar links open the add-ons. */
	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	public void articleWithSidebarAndAddOns() throws Exception {
		Viewer v = Viewer.open();
		// A news item on page 1 with its own article and sidebar HTML, carrying one add-on of each
		// kind the sidebar links to: link, video, slideshow and web link.
		NewsItem item = new NewsItem(v.page(1));
		item.setUniqueId("17");
		item.setHtmlFilename("html/17");
		item.setSidebarHtmlFilename("html/17-sidebar");
		AddOn link = Viewer.addOn(new AddOn(item), AddOn.LINK, "addons/link-17/index.html", ADDONS + "link-17.zip");
		AddOn video = Viewer.addOn(new AddOn(item), AddOn.VIDEO, "addons/clip.mp4", ADDONS + "clip.mp4");
		AddOn slides = Viewer.addOn(new AddOn(item), AddOn.SLIDESHOW, RSS, ADDONS + "slideshow-17.zip");
		AddOn web = Viewer.addOn(new AddOn(item), AddOn.WEBLINK, "http://www.newspaper.example/aktion.html", null);
		item.getAddOns().add(link);
		item.getAddOns().add(video);
		item.getAddOns().add(slides);
		item.getAddOns().add(web);
		// Assigning the item to a text block of page 1 makes the tap open the article dialog with
		// its sidebar.
		Block block = v.block(1, Block.TEXT);
		block.setAssignedNewsItem(item);
		Dialog d = v.tap(block);
		Host.screenshot(d, "dialog-0-article");

		assertTrue(url(d), url(d).endsWith(Viewer.KEY + "/html/17"));
		WebView sidebar = web(d, R.id.jpg_viewer_webview_dialog_sidebar);
		assertEquals(View.VISIBLE, sidebar.getVisibility());
		assertTrue(shadowOf(sidebar).getLastLoadedUrl().endsWith("/html/17-sidebar"));

		// One step bigger gives a text zoom of 150; two steps smaller from there give 75.
		click(d, R.id.jpg_viewer_dialog_text_bigger);
		assertEquals(150, web(d, R.id.jpg_viewer_webview_dialog_webview).getSettings().getTextZoom());
		click(d, R.id.jpg_viewer_dialog_text_smaller);
		click(d, R.id.jpg_viewer_dialog_text_smaller);
		assertEquals(75, web(d, R.id.jpg_viewer_webview_dialog_webview).getSettings().getTextZoom());

		// On the 1280 px landscape screen the dialog starts narrower than the screen. The fill
		// button widens it to MATCH_PARENT, and a second press restores its earlier width.
		int width = d.getWindow().getAttributes().width;
		assertTrue(width > 0 && width < 1280);
		click(d, R.id.jpg_viewer_dialog_fill_button);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().width);
		click(d, R.id.jpg_viewer_dialog_fill_button);
		assertEquals(width, d.getWindow().getAttributes().width);

		// The sidebar's client maps each pdffaksimileapp URL to the add-on with that path and
		// opens the dialog kind for its type. For the web link, the test confirms the alert's
		// positive button, which starts an activity with the plain URL.
		WebViewClient links = shadowOf(sidebar).getWebViewClient();
		links.shouldOverrideUrlLoading(sidebar, "pdffaksimileapp://addons/link-17/index.html");
		assertSame(link, ((JpgViewerWebViewDialog) latest()).addon);
		links.shouldOverrideUrlLoading(sidebar, "pdffaksimileapp://addons/clip.mp4");
		assertSame(video, ((JpgViewerVideoDialog) latest()).addon);
		links.shouldOverrideUrlLoading(sidebar, "pdffaksimileapp://" + RSS);
		assertSame(slides, ((JpgViewerGalleryDialog) latest()).addon);
		links.shouldOverrideUrlLoading(sidebar, "pdffaksimileapp://http://www.newspaper.example/aktion.html");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("http://www.newspaper.example/aktion.html",
				shadowOf(v.activity).getNextStartedActivity().getDataString());
		// Lets a second of looper time pass before the dialog is closed.
		Host.idleFor(1000);

		click(d, R.id.jpg_viewer_dialog_close_button);
		assertFalse(d.isShowing());
	}

	/** Job 3, ids 5 and 4: a web link shows its URL, a link add-on is unzipped and its index.html shown. */
	@Test
	public void webLinkAndLinkAddOn() throws Exception {
		Viewer v = Viewer.open();
		Block ad = v.block(2, Block.AD);
		// A web link add-on on a page 2 ad block loads its URL straight into the web view.
		ad.getAddOns().add(Viewer.addOn(new AddOn(ad), AddOn.WEBLINK, "http://newspaper.example/aktion.html", null));
		Dialog weblink = v.tap(ad);
		assertEquals("http://newspaper.example/aktion.html", url(weblink));
		click(weblink, R.id.jpg_viewer_dialog_close_button);

		Block block = v.block(2, Block.AD);
		// A link add-on on another ad block opens a new dialog. Its page arrives through
		// loadDataWithBaseURL only after the add-on is unzipped, so the test waits up to 10 s for
		// that call. The base URL points at index.html in the issue's directory.
		block.getAddOns().add(Viewer.addOn(new AddOn(block), AddOn.LINK, "addons/link-17/index.html", ADDONS + "link-17.zip"));
		Dialog d = v.tap(block);
		assertNotSame(weblink, d);
		WebView w = web(d, R.id.jpg_viewer_webview_dialog_webview);
		Host.idleUntil(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null, 10000);
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("<h1>Streckenplan</h1>"));
		assertEquals("file://" + v.issue.getDirectory().getAbsolutePath() + "/index.html",
				shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
		Host.screenshot(d, "dialog-4-link");
	}

	/** Job 4, id 7: the video plays in place; a spinner until prepared, a tap shows the play/pause bar. */
	@Test
	public void video() throws Exception {
		Viewer v = Viewer.open();
		Block block = v.block(1, Block.IMAGE);
		block.getAddOns().add(Viewer.addOn(new AddOn(block), AddOn.VIDEO, "addons/clip.mp4", ADDONS + "clip.mp4"));
		Dialog d = v.tap(block);
		VideoView video = (VideoView) d.findViewById(R.id.video_view);
		View spinner = d.findViewById(R.id.dialog_progress);
		View bar = d.findViewById(R.id.video_control_bar);
		// The video plays from the ADDONS address given as the add-on's download.
		assertEquals(ADDONS + "clip.mp4", shadowOf(video).getVideoURIString());
		// the video surface stays behind the dialog window, under its spinner and play/pause bar
		assertFalse(video.isZOrderedOnTop());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		Host.screenshot(d, "dialog-7-video-loading");

		// The test calls the prepared listener itself. That hides the spinner and starts playback,
		// while the control bar stays hidden.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertTrue(bar.getVisibility() != View.VISIBLE);
		WindowManager.LayoutParams at = d.getWindow().getAttributes();
		// A down event 10 px inside the window's position shows the bar and leaves the dialog
		// open; the pause button then pauses the video.
		d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x + 10, at.y + 10, 0));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(d.isShowing());
		Host.screenshot(d, "dialog-7-video-bar");
		click(d, R.id.jpg_viewer_video_dialog_pause);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
	}

	/** Job 5, id 6: the slideshow is downloaded and shown with captions; a tap hides and shows them. */
	@Test
	public void slideshow() throws Exception {
		Viewer v = Viewer.open();
		Block block = v.block(1, Block.IMAGE);
		block.getAddOns().add(Viewer.addOn(new AddOn(block), AddOn.SLIDESHOW, RSS, ADDONS + "slideshow-17.zip"));
		Dialog d = v.tap(block);
		View spinner = d.findViewById(R.id.dialog_progress);
		Gallery gallery = (Gallery) d.findViewById(R.id.gallery_dialog);
		// Waits up to 10 s for the spinner to go, after which the gallery shows the slideshow's
		// two slides.
		Host.idleUntil(() -> spinner.getVisibility() == View.GONE, 10000);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(2, gallery.getAdapter().getCount());
		Host.screenshot(d, "dialog-6-slideshow");
		View first = gallery.getChildAt(0);
		assertEquals("Der neue Radweg am Beispielbach", ((TextView) first.findViewById(R.id.dialog_gallery_text)).getText());
		assertEquals(View.VISIBLE, first.findViewById(R.id.dialog_gallery_scroll_view).getVisibility());

		// Each tap on a slide toggles the caption's scroll view, GONE and then VISIBLE again. The
		// child is read afresh after each tap.
		gallery.performItemClick(first, 0, 0);
		Host.screenshot(d, "dialog-6-slideshow-tapped");
		assertEquals(View.GONE, gallery.getChildAt(0).findViewById(R.id.dialog_gallery_scroll_view).getVisibility());
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		Host.screenshot(d, "dialog-6-slideshow-tapped-again");
		assertEquals(View.VISIBLE, gallery.getChildAt(0).findViewById(R.id.dialog_gallery_scroll_view).getVisibility());
	}

	/** Job 6, id 3: the ad XML's page fills the screen, its close image at the XML's position. */
	@Test
	public void fullScreenAd() throws Exception {
		// The close image is 30 px wide. The XML's iPhone x of 280 on a 320 wide scale becomes 280
		// × 720 / 320 = 630 on the 720 px phone.
		Dialog d = tapFullScreenAd(Viewer.open(), "radweg.xml");
		Host.screenshot(d, "dialog-3-fullscreen-ad");
		assertEquals("http://ads.example/fullscreen/phone.html", url(d));
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().width);
		ImageView close = (ImageView) d.findViewById(R.id.jpg_viewer_dialog_close_button);
		assertEquals(30, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) close.getLayoutParams();
		// iPhone coordinates (320 wide) on a 720 px wide phone
		assertEquals(630, lp.leftMargin);
		assertEquals(22, lp.topMargin);
		click(d, R.id.jpg_viewer_dialog_close_button);
		assertFalse(d.isShowing());
	}

	/** Job 6: an ad XML that cannot be fetched shows no dialog; a close image that cannot be fetched falls back to the bundled one. */
	@Test
	public void fullScreenAdWithoutXmlOrCloseImage() throws Exception {
		Viewer v = Viewer.open();
		// An ad XML that cannot be fetched yields a dialog that is never shown. A close image that
		// cannot be fetched still leaves a bitmap in the button.
		assertFalse(tapFullScreenAd(v, "lost.xml").isShowing());
		Dialog d = tapFullScreenAd(v, "lost-close.xml");
		assertEquals("http://ads.example/fullscreen/phone.html", url(d));
		ImageView close = (ImageView) d.findViewById(R.id.jpg_viewer_dialog_close_button);
		assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());
	}

	/** Job 6 on a tablet in portrait: the iPad portrait page, its close button scaled from the 640 px wide iPad. */
	@Test
	@Config(qualifiers = "sw720dp-w800dp-h1280dp-port-mdpi")
	public void fullScreenAdOnTabletInPortrait() throws Exception {
		// A portrait tablet picks the iPad portrait page. Its x of 440 and y of 10 on a 640 wide
		// iPad scale by 800 / 640 to 550 and 12.5, which comes out as 12.
		Dialog d = tapFullScreenAd(Viewer.open(), "radweg.xml");
		assertEquals("http://ads.example/fullscreen/tablet-portrait.html", url(d));
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) d.findViewById(R.id.jpg_viewer_dialog_close_button).getLayoutParams();
		// x 440, y 10 on an 800 px wide tablet
		assertEquals(550, lp.leftMargin);
		assertEquals(12, lp.topMargin);
	}

	/** Taps page 1's full-screen-ad block, its add-on pointing at the ad XML named. */
	private static Dialog tapFullScreenAd(Viewer v, String xml) {
		// Page 1's full-screen link block gets an FSLINK add-on whose path is the ad XML's URL on
		// the stub ads host.
		Block block = v.block(1, Block.FSLINK);
		block.getAddOns().add(Viewer.addOn(new AddOn(block), AddOn.FSLINK, "http://ads.example/fullscreen/" + xml, null));
		return v.tap(block);
	}

	private static FullScreenAdPage ad(String deviceType, String orientation) throws Exception {
		// Reads the stub ad XML from the stubs directory, relative to the working directory.
		return ad(deviceType, orientation, new InputSource(new FileInputStream("stubs/feeds/ads.example/fullscreen/radweg.xml")));
	}

	private static FullScreenAdPage ad(String deviceType, String orientation, InputSource xml) {
		// The handler picks the page for this device type and orientation while parsing, and
		// getPage returns it after the parse.
		FullScreenPageHandler handler = new FullScreenPageHandler(deviceType, orientation);
		Helper.parse(xml, handler);
		return handler.getPage();
	}

	/** The full-screen ad XML by device type and orientation; useForLandscape="YES" lends portrait to landscape. */
	@Test
	public void fullScreenAdXmlByDeviceAndOrientation() throws Exception {
		// iPhone landscape gets phone.html with its button at x 280, the same page the phone
		// portrait dialog shows, lent through useForLandscape.
		FullScreenAdPage phone = ad("iPhone", "landscape");
		assertEquals("http://ads.example/fullscreen/phone.html", phone.getUrl());
		assertEquals(280, phone.getButton().getX());
		assertEquals("http://ads.example/fullscreen/close.png", phone.getButton().getUrl());
		// The iPad has its own landscape page, with a 40 by 40 button at 900, 20.
		FullScreenAdPage tablet = ad("iPad", "landscape");
		assertEquals("http://ads.example/fullscreen/tablet-landscape.html", tablet.getUrl());
		assertEquals(900, tablet.getButton().getX());
		assertEquals(20, tablet.getButton().getY());
		assertEquals(40, tablet.getButton().getWidth());
		assertEquals(40, tablet.getButton().getHeight());
		// A portrait without useForLandscape keeps landscape to its own element.
		String own = "<fullscreenPages><fullscreenPage deviceType=\"iPad\"><portrait><url>p.html</url></portrait>"
				+ "<landscape><url>l.html</url></landscape></fullscreenPage></fullscreenPages>";
		// Without useForLandscape, landscape takes l.html from its own element rather than p.html.
		assertEquals("l.html", ad("iPad", "landscape", new InputSource(new StringReader(own))).getUrl());
	}
}
