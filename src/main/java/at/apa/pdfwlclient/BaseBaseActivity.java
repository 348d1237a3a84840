/*
 * Base activity that reports server exceptions in a modal alert that cannot be cancelled. For
 * ClientVersionExpiredException the alert shows the exception's message and a single button that
 * opens the update URL and finishes the activity. Any other exception shows its message with an OK
 * button that only closes the alert.
 */
package at.apa.pdfwlclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import at.apa.pdfwlclient.data.handler.ClientVersionExpiredException;

import com.selvivex.epaper.R;

public class BaseBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void handleServerExceptions(final Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseBaseActivity.this);
        // This branch adds no dismiss button, and the dialog cannot be cancelled, so the update
        // button is the only way out.
        if (e instanceof ClientVersionExpiredException) {
            builder.setMessage(((ClientVersionExpiredException) e).getClientVersionExpiredMessage())
                    .setCancelable(false)
                    .setPositiveButton(R.string.update_client,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens the update URL through ACTION_VIEW; startActivity
                                    // throws ActivityNotFoundException if no installed app handles
                                    // that URL.
                                    Uri uri = Uri.parse(((ClientVersionExpiredException) e).getClientUpdateUrl());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    finish();
                                }
                            });
        } else {
            // If the exception has no message, the alert shows only the title and the button.
            builder.setMessage(e.getMessage()).setPositiveButton(R.string.ok, null);
        }
        AlertDialog alert = builder.create();
        // Applied after create, so the back key cannot dismiss the alert on either branch.
        alert.setCancelable(false);
        alert.setTitle("Achtung");
        alert.setIcon(android.R.drawable.ic_dialog_alert);

        alert.show();

    }

}
