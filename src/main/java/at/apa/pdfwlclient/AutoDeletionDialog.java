/*
 * Lets the user set an automatic deletion rule, either by age in days or by count, and save it to
 * the default SharedPreferences, or put the question off. Two radio buttons enable one input field
 * and disable the other, and the OK handler reads whichever field is enabled. The later button
 * opens a second dialog, built once in init, that stores the time when the user should be asked
 * again. Each successful path finishes the activity; a number that does not parse leaves it open
 * and shows a toast.
 */
package at.apa.pdfwlclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.selvivex.epaper.R;

import java.util.Date;

public class AutoDeletionDialog extends Activity {

    private AlertDialog remindMeLaterDialog;

    private void showToast(String message) {
        Context context = getApplicationContext();
        CharSequence text = message;
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView in init, otherwise Android throws;
        // this is also why the left icon can be set afterwards.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        init();
    }


    private void init() {
        setTitle(R.string.deleteDialogTitleText);
        setContentView(R.layout.autodeletedialog);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        final EditText editTextPeriodDays = (EditText) findViewById(R.id.delete_dialog_delete_period_days);
        final EditText editTextPeriodNumber = (EditText) findViewById(R.id.delete_dialog_delete_period_number);
        final RadioButton radioDeleteDays = (RadioButton) findViewById(R.id.delete_dialog_radio_days);
        // The two listeners keep exactly one field enabled, and the OK handler uses isEnabled to
        // tell which rule was chosen; the starting state comes from the layout.
        radioDeleteDays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextPeriodDays.setEnabled(true);
                editTextPeriodDays.setFocusableInTouchMode(true);
                editTextPeriodNumber.setEnabled(false);
                editTextPeriodNumber.setFocusable(false);
            }
        });
        final RadioButton radioDeleteNumber = (RadioButton) findViewById(R.id.delete_dialog_radio_number);
        radioDeleteNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editTextPeriodDays.setEnabled(false);
                editTextPeriodDays.setFocusable(false);
                editTextPeriodNumber.setEnabled(true);
                editTextPeriodNumber.setFocusableInTouchMode(true);
            }
        });


        Button okButton = (Button) findViewById(R.id.deleteDialogOkButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // at first save values depending on which radio button is selected

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = preferences.edit();
                // Only the enabled field is parsed. The other preference is set to "", the toggles
                // select the chosen rule and the remind-later time is reset to 0.
                if (editTextPeriodDays.isEnabled()) {
                    try {

                        // The parse is the first step in the try, so a blank or non-numeric entry
                        // throws before any put and the commit below writes nothing. Parsing and
                        // converting back normalizes the text, e.g. "007" is stored as "7".
                        editor.putString("settings_period_days", Integer.valueOf(
                                Integer.parseInt(editTextPeriodDays.getText().toString())).toString());
                        editor.putString("settings_delete_number", "");
                        editor.putBoolean("settings_toogle_days", true);
                        editor.putBoolean("settings_toogle_number", false);
                        // Remind me later value will be set to zero
                        editor.putLong("settings_remind_later_days", 0);

                        // finish only schedules the close; the rest of onClick, including the
                        // commit, still runs.
                        AutoDeletionDialog.this.finish();
                    } catch (RuntimeException e) {
                        showToast(getString(R.string.valid_number));
                    }
                } else {
                    try {
                        editor.putString("settings_delete_number", Integer.valueOf(
                                Integer.parseInt(editTextPeriodNumber.getText().toString())).toString());
                        editor.putString("settings_period_days", "");
                        editor.putBoolean("settings_toogle_days", false);
                        editor.putBoolean("settings_toogle_number", true);
                        // Remind me later value will be set to zero
                        editor.putLong("settings_remind_later_days", 0);
                        AutoDeletionDialog.this.finish();
                    } catch (RuntimeException e) {
                        showToast(getString(R.string.valid_number));
                    }
                }
                // Runs on both success and failure; after a failed parse the editor holds no
                // changes.
                editor.commit();

            }
        });

        // Dialog manually displayed when clicking the laterButton
        LayoutInflater factory = LayoutInflater.from(AutoDeletionDialog.this);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_remind_me_later, null);

        // Built once here and shown again on every press of the later button, so the days field
        // keeps its previous text.
        remindMeLaterDialog = new AlertDialog.Builder(AutoDeletionDialog.this)

                .setTitle(R.string.alert_dialog_remind_me_later_text_entry)
                .setView(textEntryView)
                .setPositiveButton(R.string.alert_dialog_remind_me_later_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            SharedPreferences preferences = PreferenceManager
                                    .getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor editor = preferences.edit();
                            EditText editTextRemindMeLaterDays = (EditText) textEntryView.findViewById(R.id.alert_dialog_remind_me_later_days);
                            // A non-numeric entry throws NumberFormatException and only shows the
                            // toast; the AlertDialog still closes, but the activity stays open.
                            Integer val = Integer.parseInt(editTextRemindMeLaterDays.getText().toString());
                            // Stores an absolute time in epoch milliseconds: val*24L makes the
                            // product a long, so 3 days adds 259,200,000 ms without int overflow.
                            // Negative numbers give a time in the past.
                            editor.putLong("settings_remind_later_days", (new Date()).getTime() + val * 24L * 60 * 60 * 1000);
                            editor.commit();
                            AutoDeletionDialog.this.finish();
                        } catch (RuntimeException e) {
                            showToast(getString(R.string.valid_number));
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_remind_me_later_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked cancel */
                        dialog.cancel();
                    }
                })
                .create();

        // Button laterButton
        Button laterButton = (Button) findViewById(R.id.deleteDialogLaterButton);
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // display remind me later dialog
                remindMeLaterDialog.show();
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

}
