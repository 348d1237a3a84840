/*
 * Abstract base for dialogs that show web content. Subclasses pass their WebView to setSettings,
 * which keeps its WebSettings and applies the common text size, no-cache mode and disabled zoom.
 * fontSizeIncrease and fontSizeDecrease step fontSize one level through the five TextSize values,
 * stop at either end and apply the result to those settings, so setSettings must run before either
 * font method.
 */
package at.apa.pdfwlclient.dialog;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Base class for dialogs showing a web view.
 */
public abstract class JpgViewerWebViewBaseDialog extends JpgViewerDialog {

    /**
     * The web settings.
     */
    WebSettings webSettings;

    /**
     * The font size
     */
    protected WebSettings.TextSize fontSize = WebSettings.TextSize.NORMAL;

    public JpgViewerWebViewBaseDialog(Context context) {
        super(context, true, false, android.R.style.Theme_Dialog);
    }

    public JpgViewerWebViewBaseDialog(Context context
            , int x, int y, int height, int width, boolean tb
            , boolean inplace, int theme) {
        super(context, x, y, height, width, tb, inplace, theme);
    }

    public JpgViewerWebViewBaseDialog(Context context
            , boolean tb, boolean inplace, int theme) {
        super(context, tb, inplace, theme);
    }

    @Override
    public void fontSizeIncrease() {
        // Moves one level up, e.g. SMALLEST becomes SMALLER; LARGEST stays LARGEST.
        switch (fontSize) {
            case SMALLEST:
                fontSize = WebSettings.TextSize.SMALLER;
                break;
            case SMALLER:
                fontSize = WebSettings.TextSize.NORMAL;
                break;
            case NORMAL:
                fontSize = WebSettings.TextSize.LARGER;
                break;
            case LARGER:
                fontSize = WebSettings.TextSize.LARGEST;
                break;
            case LARGEST:
                fontSize = WebSettings.TextSize.LARGEST;
                break;
            // Any value not listed resets to NORMAL.
            default:
                fontSize = WebSettings.TextSize.NORMAL;
                break;
        }

        webSettings.setTextSize(fontSize);
    }

    @Override
    public void fontSizeDecrease() {
        // Mirror of fontSizeIncrease: one level down, with SMALLEST staying SMALLEST.
        switch (fontSize) {
            case SMALLEST:
                fontSize = WebSettings.TextSize.SMALLEST;
                break;
            case SMALLER:
                fontSize = WebSettings.TextSize.SMALLEST;
                break;
            case NORMAL:
                fontSize = WebSettings.TextSize.SMALLER;
                break;
            case LARGER:
                fontSize = WebSettings.TextSize.NORMAL;
                break;
            case LARGEST:
                fontSize = WebSettings.TextSize.LARGER;
                break;
            default:
                fontSize = WebSettings.TextSize.NORMAL;
                break;
        }

        webSettings.setTextSize(fontSize);
    }

    /**
     * Applies the common settings to the given web view.
     *
     * @param myWebView
     */
    protected void setSettings(WebView myWebView) {
        // The stored settings are the ones the font methods change; a later call replaces them
        // with the newer view's settings.
        webSettings = myWebView.getSettings();

        webSettings.setTextSize(WebSettings.TextSize.SMALLER);

        /**
         * Use no cache
         */
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
    }

    /**
     * Override in subclasses.
     */
    @Override
    public void init() {
        super.init();
    }
}
