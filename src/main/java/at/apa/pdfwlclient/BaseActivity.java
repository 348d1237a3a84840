/*
 * Base activity that builds its dialogs through the shared epaper handler. It holds one Bundle of
 * dialog arguments, replaced through setBundle and passed with the id to the handler's
 * onCreateDialog, so callers set the Bundle before calling showDialog. It also provides a
 * settings-only options menu and a help page shown in a web view dialog.
 */
package at.apa.pdfwlclient;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selvivex.epaper.R;

public class BaseActivity extends BetterActivity {


    public static final int DIALOG_CANNOT_CONNECT_ID = 9;
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 10;
    public static final int DIALOG_BILLING_CURRENTLY_NOT_POSSIBLE = 11;

    protected Bundle restoreDialogBundle;

    protected IEpaperHandler epaperHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreDialogBundle = new Bundle();

        // retrieve epaper handler
        epaperHandler = Application.getEpaperHandler();

    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Passes whatever Bundle was last given to setBundle, or the empty one made in onCreate.
        return epaperHandler.onCreateDialog(BaseActivity.this, restoreDialogBundle, id);
    }


    ///////////////////////////////////
    // OPTIONS MENU
    ///////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_only_options_menu, menu);
        return true;
    }

    /** handler for the items on the OPTIONS MENU */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_options_settings) {
            epaperHandler.openSettings(this);
        }
        // Returns true for every item, so any selection counts as handled even when it is not the
        // settings entry.
        return true;
    }

    protected void showHelpPage() {
        Bundle b = new Bundle();
        String helpUrl = Application.getHelpUrl();
        // Uses the online help URL only when the device is online and the URL is non-empty;
        // otherwise it falls back to the bundled help file.
        if (Application.isOnline() && helpUrl != null && helpUrl.length() > 0)
            b.putString("htmlFile", helpUrl);
        else
            b.putString("htmlFile", Application.getHelpHtmlFile());

        setBundle(b);
        showDialog(AbstractEpaperHandler.DIALOG_JPG_VIEWER_WEBVIEW_WEBLINK_ID);
    }


    public Bundle getBundle() {
        return restoreDialogBundle;
    }


    public void setBundle(Bundle b) {
        restoreDialogBundle = b;
    }
}
