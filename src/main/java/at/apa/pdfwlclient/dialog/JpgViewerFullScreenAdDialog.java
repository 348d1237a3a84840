/*
 * Shows a full-screen ad in a transparent dialog whose view is inflated in the constructor. init
 * first lets the base class set up, then parses a remote XML description at the addon's filename
 * through FullScreenPageHandler for the current device type and orientation. It loads the
 * described page into an uncached WebView with JavaScript enabled, and places a close button whose
 * image is downloaded and whose margins are scaled from reference coordinates.
 * setOrientationAndDeviceType must run before the handler is built, because it fills deviceType,
 * orientation and scale. When no page is parsed, the dialog closes itself once its view is
 * attached.
 */
package at.apa.pdfwlclient.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import at.apa.pdfwlclient.AbstractEpaperHandler;
import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.data.FullScreenAdPage;
import at.apa.pdfwlclient.data.handler.FullScreenPageHandler;

import com.selvivex.epaper.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The Class JpgViewerFullScreenAdDialog.
 */
public class JpgViewerFullScreenAdDialog extends JpgViewerDialog {

    /**
     * The Constant TAG.
     */
    private static final String TAG = JpgViewerFullScreenAdDialog.class.getName();
    /**
     * Reference screen sizes used as divisors to derive scale from the real dialog width; in
     * landscape the height values act as the reference width.
     */
    private static int IPHONE_HEIGHT = 480;

    private static int IPHONE_WIDTH = 320;

    private static int IPAD_WIDTH = 640;

    private static int IPAD_HEIGHT = 960;

    /**
     * Device and orientation strings handed to FullScreenPageHandler to choose the matching part
     * of the ad description.
     */
    private static String IPAD_DEVICE_STRING = "iPad";

    private static String IPHONE_DEVICE_STRING = "iPhone";

    private static String PORTRAIT_STRING = "portrait";

    private static String LANDSCAPE_STRING = "landscape";
    /**
     * The wev view for the remote content.
     */
    private WebView myWebView;


    /**
     * The web settings.
     */
    private WebSettings webSettings;

    /**
     * The close button.
     */
    private ImageButton closeButton;


    /**
     * The addon object
     */
    protected AddOn addon;

    /**
     * Page object
     */
    private FullScreenAdPage page;
    /**
     * scale factor
     */
    private double scale;
    /**
     * current orientation
     */
    private String orientation;
    /**
     * current device type
     */
    private String deviceType;

    /**
     * Instantiates a new full screen ad dialog.
     *
     * @param context the context
     * @param addOn   the add on
     */
    public JpgViewerFullScreenAdDialog(Context context, AddOn addOn) {
        super(context, false, true, R.style.Theme_Transparent);
        LayoutInflater factory = LayoutInflater.from(this.context);
        view = factory.inflate(R.layout.jpg_viewer_full_screen_ad, null);
        this.addon = addOn;
        dialogId = AbstractEpaperHandler.DIALOG_JPG_VIEWER_FULL_SCREEN_AD_ID;

    }

    /**
     * Runs the download and parse on the calling thread, i.e. during init; any exception is only
     * logged and leaves page untouched, so on first use it stays null and init closes the dialog.
     */
    private void parseAd() {
        setOrientationAndDeviceType();
        try {
            URL url = new URL(addon.getFilename());

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);

            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            // never resolve external entities of the remote document
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            FullScreenPageHandler myHandler = new FullScreenPageHandler(deviceType, orientation);

            xr.setContentHandler(myHandler);

            // The stream is closed in the finally block even when parsing throws.
            InputStream in = url.openStream();
            try {
                xr.parse(new InputSource(in));
            } finally {
                in.close();
            }

            // Only reached when parsing finished without an exception.
            page = myHandler.getPage();

        } catch (Exception e) {
            Log.e(TAG, "####Parsing FSLINK failed! Exception: " + e.getMessage() + "####");
        }
    }

    @Override
    public final void init() {
        super.init();

        fullScreen = true;

        setPositionOfDialog();

        // Parse full screen Ad
        parseAd();
        if (page == null) {
            // Without an ad description there is nothing to show. A dialog cannot be dismissed
            // while it is being created, so it closes once its view is attached.
            view.post(new Runnable() {
                public void run() {
                    killMe();
                }
            });
            return;
        }

        myWebView = (WebView) view.findViewById(R.id.jpg_viewer_webview_dialog_webview);
        myWebView.loadUrl(page.getUrl());

        webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        /*
         * Use no cache
         */
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        closeButton = (ImageButton) view.findViewById(R.id.jpg_viewer_dialog_close_button);
        // fetchImage returns the bundled close drawable when the URL is malformed or the download
        // fails.
        Bitmap image = fetchImage(page.getButton().getUrl());
        closeButton.setImageBitmap(image);

        // set position of close button
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(page.getButton().getWidth(), page.getButton().getHeight(), Gravity.TOP | Gravity.LEFT);
        int topMargin = (int) (page.getButton().getY() * scale);
        int leftMargin = (int) (page.getButton().getX() * scale);
        layoutParams.setMargins(leftMargin, topMargin, 0, 0);
        closeButton.setLayoutParams(layoutParams);
    }

    /**
     * Set orientation and device
     */
    private void setOrientationAndDeviceType() {
        // Scale is real width divided by the reference width, e.g. a tablet in landscape with real
        // width 1920 gives 1920 / 960 = 2.0, and a phone in portrait with width 640 gives 640 /
        // 320 = 2.0.
        if (Application.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            orientation = PORTRAIT_STRING;

            if (Application.isSmartPhone()) {
                scale = (double) getRealWidth() / IPHONE_WIDTH;
                deviceType = IPHONE_DEVICE_STRING;
            } else {
                scale = (double) getRealWidth() / IPAD_WIDTH;
                deviceType = IPAD_DEVICE_STRING;
            }
        } else {
            orientation = LANDSCAPE_STRING;

            if (Application.isSmartPhone()) {
                scale = (double) getRealWidth() / IPHONE_HEIGHT;
                deviceType = IPHONE_DEVICE_STRING;
            } else {
                scale = (double) getRealWidth() / IPAD_HEIGHT;
                deviceType = IPAD_DEVICE_STRING;
            }
        }
    }

    /**
     * Gets the image from the given url, falling back to a local resource
     */
    private Bitmap fetchImage(String urlstr) {
        // Only MalformedURLException and IOException lead to the fallback; the decoded bitmap is
        // returned as BitmapFactory produced it.
        Bitmap img;
        try {
            URL url = new URL(urlstr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            img = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return img;
        } catch (MalformedURLException e) {
            Log.d("RemoteImageHandler", "fetchImage passed invalid URL: " + urlstr);
        } catch (IOException e) {
            Log.d("RemoteImageHandler", "fetchImage IO exception: " + e);
        }
        img = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.dialog_close);
        return img;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Dialog#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Closes the dialog and returns no state, so it is not recreated after a configuration change.
     */
    @Override
    public Bundle onSaveInstanceState() {
        killMe();
        return null;
    }
}
