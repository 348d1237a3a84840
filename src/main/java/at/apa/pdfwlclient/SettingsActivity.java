/*
 * Builds the whole settings screen in code and installs it as the activity's root preference
 * screen. The screen has a version label and a device ID label, subscription fields, an
 * auto-delete section whose title shows free external storage, and a layout list on
 * non-smartphones. Developer options are added only when Application.showDevSettings() is true.
 * Each preference saves its value under the key set on it. The two delete checkboxes act as a pair
 * where one is always checked, and each one enables its own numeric field through setDependency.
 * An accepted change to either numeric field sets the remind-later value back to 0.
 */
package at.apa.pdfwlclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.PasswordTransformationMethod;
import android.widget.Toast;

import com.selvivex.epaper.R;

import java.text.DecimalFormat;

/**
 * Preferences for Settings tab
 *
 */
public class SettingsActivity extends PreferenceActivity {

    public static final String MY_PREFS = "MY_PREFS";

    private PreferenceCategory aboCat = null;
    private PreferenceCategory downloadCat = null;
    private PreferenceCategory deleteCat = null;
    private PreferenceCategory udidInfoCat = null;
    private PreferenceCategory versionInfoCat = null;
    private PreferenceCategory devSettings = null;
    private PreferenceCategory layoutSetting = null;
    /**
     * Created only when the device is not a smartphone, so it stays null on smartphones.
     */
    private ListPreference tabletViewerLayout;

    /**
     * Represents text field for ABO number.
     */
    private EditTextPreference editAbonumber = null;
    /**
     * Masked subscription password field. Each accepted change is also passed to
     * Application.updateAboPasswordMd5.
     */
    private EditTextPreference editAboPassword = null;

    /**
     * Checkbox for allow or disallow download over 3G.
     */
    private CheckBoxPreference toggleOffline3GDownload = null;

    /**
     * Checkbox for allow or disallow download over WIFI.
     */
    private CheckBoxPreference toggleOfflineWifiDownload = null;
    /**
     * Days-based and count-based delete periods. The change listeners accept only whole numbers
     * from 1 to 100.
     */
    private EditTextPreference editDeletePeriodInDays = null;
    private EditTextPreference editDeletePeriodNumber;

    private PreferenceScreen root = null;

    public static final String KEY_SETTINGS_ABONUMMER = "settings_abonumber";
    public static final String KEY_SETTINGS_ABOPASSWORD = "settings_abopassword";
    public static final String KEY_SETTINGS_TOGGLE_3G_OFFLINE_DOWNLOAD = "settings_toggle_3g_offline_download";
    public static final String KEY_SETTINGS_TOGGLE_WIFI_OFFLINE_DOWNLOAD = "settings_toggle_wifi_offline_download";
    public static final String KEY_SETTINGS_PERIOD_NUMBER = "settings_delete_number";
    public static final String KEY_SETTINGS_PERIOD_DAYS = "settings_period_days";
    public static final String KEY_SETTINGS_REMIND_LATER_DAYS = "settings_remind_later_days";

    public static final String KEY_SETTINGS_TOOGLE_DAYS = "settings_toogle_days";
    public static final String KEY_SETTINGS_TOOGLE_NUMBER = "settings_toogle_number";
    public static final String KEY_SETTINGS_TABLET_VIEWER_LAYOUT = "settings_tablet_viewer_layout";
    /**
     * Storage key used by the tablet layout list preference. The stored value is "0" or "1", and
     * "0" is the default.
     */
    private static final String KEY_TABLET_VIEWER_LAYOUT = "tablet_viewer_layout";
    /**
     * The developer preferences below are created only when developer settings are shown.
     * Otherwise they stay null.
     */
    private ListPreference appKey;
    private CheckBoxPreference thumbnail;
    private ListPreference navigationStyle;

    /**
     * Checkboxes that control deletion of periodicals.
     * They behave like radio buttons: clicking one unchecks the other.
     */
    private CheckBoxPreference radioDeleteDays = null;
    private CheckBoxPreference radioDeleteNumber = null;

    /* *
     * (non-Javadoc)
     *
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        // The superclass must be set up first, because building the hierarchy uses the preference
        // manager.
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // The returned screen is not used here, because createPreferenceHierarchy has already
        // installed it itself.
        createPreferenceHierarchy();
    }

    // ---------------------------------------------------------------

    /**
     * Creates the Preferences-Screen with its Elements/Fields
     */
    @SuppressWarnings("deprecation")
    private PreferenceScreen createPreferenceHierarchy() {

        StatFs statFs;
        String title;
        DecimalFormat twoDecimalForm;

        // Root
        root = getPreferenceManager().createPreferenceScreen(this);
        // The screen is installed first and filled afterwards. Preferences appear in the order
        // they are added.
        setPreferenceScreen(root);

        udidInfoCat = new PreferenceCategory(this);
        udidInfoCat.setEnabled(true);
        // The category only serves as a one-line label, and only its title is shown.
        udidInfoCat.setTitle("UDID: " + Application.getAndroidId());

        // ----- Versionsinfo ----//
        // Get current package version name
        PackageInfo pkgInfo = null;
        try {
            // Reads this app's own package info with flags 0, only to show versionName in the
            // title.
            pkgInfo = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        versionInfoCat = new PreferenceCategory(this);
        versionInfoCat.setEnabled(true);
        versionInfoCat.setTitle("Version: " + pkgInfo.versionName);

        // Adding the version label first places it above the UDID label.
        root.addPreference(versionInfoCat);
        root.addPreference(udidInfoCat);

        // ----- ABO Category -----//
        aboCat = new PreferenceCategory(this);
        aboCat.setTitle(R.string.settings_abo_title);

        root.addPreference(aboCat);

        editAbonumber = new EditTextPreference(this);
        editAbonumber.setDialogTitle(R.string.settings_abo_enter_abonumber);
        // Through this key the entered number is saved and reloaded automatically in the default
        // shared preferences.
        editAbonumber.setKey(KEY_SETTINGS_ABONUMMER);
        editAbonumber.setTitle(R.string.settings_abo_abonumber);

        aboCat.addPreference(editAbonumber);

        editAboPassword = new EditTextPreference(this);
        editAboPassword.setDialogTitle(R.string.settings_abo_enter_abopassword);
        editAboPassword.setKey(KEY_SETTINGS_ABOPASSWORD);
        editAboPassword.setTitle(R.string.settings_abo_abopassword);

        // Masks the characters in the dialog's edit text while typing.
        editAboPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());

        editAboPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning true after the hand-off lets the preference also save the new text.
                Application.updateAboPasswordMd5((String) newValue);

                return true;
            }

        });
        aboCat.addPreference(editAboPassword);

        // ------ Delete Category -----//
        deleteCat = new PreferenceCategory(this);

        // Check available free disk space
        statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The cast to long makes the multiplication overflow-free. For example, 4096-byte blocks ×
        // 1,000,000 available blocks gives 4,096,000,000, which is above the int maximum of
        // 2,147,483,647.
        double bytesAvailable = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        // Example: 4,096,000,000 bytes divided by 1024 three times is about 3.81. The "#.##"
        // pattern prints at most two decimals and drops trailing zeros, so 2.50 becomes "2.5".
        double gigAvailable = bytesAvailable / 1024 / 1024 / 1024;
        twoDecimalForm = new DecimalFormat("#.##");

        // The short title with a tight "--" separator is used only in portrait or square
        // orientation on smartphones. Every other case gets the long title.
        if (Application.getOrientation() != Configuration.ORIENTATION_LANDSCAPE && Application.isSmartPhone()) {
            title = getResources().getString(R.string.settings_abo_auto_delete_title_short);
            title += "--" + "Freier Speicher: " + twoDecimalForm.format(gigAvailable) + "GB";
        } else {
            title = getResources().getString(R.string.settings_abo_auto_delete_title);
            title += "  --  " + "Freier Speicher: " + twoDecimalForm.format(gigAvailable) + "GB";
        }
        deleteCat.setTitle(title);
        root.addPreference(deleteCat);

        // Checkboxes for choosing the clean period (in days or number of periodicals)

        radioDeleteDays = new CheckBoxPreference(this);

        radioDeleteDays.setKey(KEY_SETTINGS_TOOGLE_DAYS);
        radioDeleteDays.setTitle(R.string.settings_toogle_days);
        // The checkbox has already flipped its own state when this listener runs. Example: days is
        // checked and number is unchecked, and the user taps days. Days becomes unchecked, number
        // is forced off, both are now off, so days is checked again. This keeps exactly one mode
        // active.
        radioDeleteDays.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                radioDeleteNumber.setChecked(false);

                if (!radioDeleteDays.isChecked() && !radioDeleteNumber.isChecked())
                    radioDeleteDays.setChecked(true);

                // Resets the inactive count field to "20". setText saves directly and does not run
                // that field's change listener, so no range check or remind-later reset happens
                // here.
                editDeletePeriodNumber.setText("20");

                return true;
            }
        });

        radioDeleteNumber = new CheckBoxPreference(this);
        radioDeleteNumber.setKey(KEY_SETTINGS_TOOGLE_NUMBER);
        radioDeleteNumber.setTitle(R.string.settings_toogle_number);

        // With number checked by default and days unchecked (the checkbox default), a first run
        // starts in count mode.
        radioDeleteNumber.setDefaultValue(true);

        // Mirror of the days listener: it unchecks days, keeps number checked, and resets the days
        // field to "20".
        radioDeleteNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                radioDeleteDays.setChecked(false);

                if (!radioDeleteDays.isChecked() && !radioDeleteNumber.isChecked())
                    radioDeleteNumber.setChecked(true);

                editDeletePeriodInDays.setText("20");

                return true;
            }
        });

        // The add order is days checkbox, days field, number checkbox, number field, so each field
        // sits directly below its checkbox.
        deleteCat.addPreference(radioDeleteDays);

        // ----- Delete periodicals in days -----//
        editDeletePeriodInDays = new EditTextPreference(this);
        editDeletePeriodInDays.setDialogTitle(R.string.settings_abo_delete_period_days_title);
        editDeletePeriodInDays.setKey(KEY_SETTINGS_PERIOD_DAYS);
        editDeletePeriodInDays.setTitle(R.string.settings_abo_delete_period_days);
        editDeletePeriodInDays.setSummary(R.string.settings_abo_delete_period_days_summary);

        deleteCat.addPreference(editDeletePeriodInDays);

        // The days checkbox is already in the hierarchy, so this key can be resolved. While that
        // checkbox is unchecked, this field is disabled.
        editDeletePeriodInDays.setDependency(KEY_SETTINGS_TOOGLE_DAYS);

        deleteCat.addPreference(radioDeleteNumber);

        // ----- Delete periodicals in number of periodicals -----//
        editDeletePeriodNumber = new EditTextPreference(this);
        editDeletePeriodNumber.setDialogTitle(R.string.settings_abo_delete_period_number_title);
        editDeletePeriodNumber.setKey(KEY_SETTINGS_PERIOD_NUMBER);
        editDeletePeriodNumber.setTitle(R.string.settings_abo_delete_period_number);
        editDeletePeriodNumber.setSummary(R.string.settings_abo_delete_period_number_summary);
        // "20" is used until the user saves a different count.
        editDeletePeriodNumber.setDefaultValue("20");
        deleteCat.addPreference(editDeletePeriodNumber);

        editDeletePeriodNumber.setDependency(KEY_SETTINGS_TOOGLE_NUMBER);

        // Returning false rejects the value and keeps the stored one. Examples: "0" or "101" show
        // a toast and are rejected. "abc" throws NumberFormatException, shows the same toast and
        // also empties this field. "30" is accepted.
        editDeletePeriodInDays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String val = newValue.toString();

                try {

                    int v = Integer.parseInt(val);

                    if (v >= 1 && v <= 100) {

                        setRemindMeLaterPreference();
                        return true;

                    } else {
                        showToast(getString(R.string.valid_number));

                        return false;

                    }

                } catch (NumberFormatException e) {
                    showToast(getString(R.string.valid_number));
                    // Only the days field is cleared on unparsable input. setText("") saves an
                    // empty string under KEY_SETTINGS_PERIOD_DAYS.
                    editDeletePeriodInDays.setText("");
                    return false;
                }

            }
        });

        // Same 1 to 100 rule as the days field, but unparsable input leaves the saved text
        // unchanged.
        editDeletePeriodNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String val = newValue.toString();

                try {

                    int v = Integer.parseInt(val);

                    if (v >= 1 && v <= 100) {

                        setRemindMeLaterPreference();
                        return true;

                    } else {
                        showToast(getString(R.string.valid_number));

                        return false;

                    }

                } catch (NumberFormatException e) {
                    showToast(getString(R.string.valid_number));
                    return false;
                }

            }
        });
        // The tablet layout section is built only when the device is not a smartphone.
        if (!Application.isSmartPhone()) {
            layoutSetting = new PreferenceCategory(this);
            layoutSetting.setEnabled(true);
            layoutSetting.setTitle(R.string.layout_settings_cat_title);
            root.addPreference(layoutSetting);

            tabletViewerLayout = new ListPreference(this);
            tabletViewerLayout.setDialogTitle(R.string.layout_settings_dialog_title);
            tabletViewerLayout.setKey(KEY_TABLET_VIEWER_LAYOUT);
            tabletViewerLayout.setTitle(R.string.layout_settings_title);
            tabletViewerLayout.setEntries(new CharSequence[]{getResources().getString(R.string.layout_settings_option_1), getResources().getString(
                    R.string.layout_settings_option_2)});
            // Entry values pair with the labels by index: option 1 saves "0" and option 2 saves
            // "1".
            tabletViewerLayout.setEntryValues(new CharSequence[]{"0", "1"});
            tabletViewerLayout.setDefaultValue("0");
            layoutSetting.addPreference(tabletViewerLayout);

        }

        // Developer settings
        if (Application.showDevSettings()) {
            // Developer section, shown only when Application.showDevSettings() returns true.
            devSettings = new PreferenceCategory(this);
            devSettings.setEnabled(true);
            devSettings.setTitle("Dev Einstellungen");
            root.addPreference(devSettings);

            thumbnail = new CheckBoxPreference(this);
            // Saves a boolean under "thumbnailHalfsize", which is unchecked until first set.
            thumbnail.setKey("thumbnailHalfsize");
            thumbnail.setTitle("Thumbnail halbe Größe:");
            devSettings.addPreference(thumbnail);

            appKey = new ListPreference(this);
            appKey.setDialogTitle("App Key eingeben:");
            appKey.setKey("appKey");
            appKey.setTitle("App Key");

            appKey.setEntries(new CharSequence[]{"Demo-Titel A", "Demo-Titel B", "Demo-Titel C", "Demo-Titel D"});
            // Values pair with the labels above by index. The selected value string is saved under
            // "appKey".
            appKey.setEntryValues(new CharSequence[]{"WXYZ", "YOUR_APP_KEY_B", "YOUR_APP_KEY_C", "YOUR_APP_KEY_D"});
            devSettings.addPreference(appKey);

            navigationStyle = new ListPreference(this);
            navigationStyle.setDialogTitle("Navigationsart eingeben");
            navigationStyle.setKey("navigationStyle");
            navigationStyle.setTitle("Navigationsart");

            navigationStyle.setEntries(new CharSequence[]{"Alle Seiten", "Kapitel"});
            // Pairs "0" and "1" by index with the two navigation labels and saves the selected
            // value under "navigationStyle".
            navigationStyle.setEntryValues(new CharSequence[]{"0", "1"});
            devSettings.addPreference(navigationStyle);
        }

        // The return value is ignored by init, because the screen was installed at creation.
        return root;
    }

    /**
     * Shows the message briefly using the application context. It is used for range and parse
     * errors in the delete-period listeners.
     */
    private void showToast(String s) {
        CharSequence text = s;
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

    }

    private void setRemindMeLaterPreference() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Writes 0 into the same default shared preferences the fields save to. apply() stores the
        // value without blocking the UI thread. This runs only after a delete-period value is
        // accepted.
        preferences.edit().putLong(KEY_SETTINGS_REMIND_LATER_DAYS, 0).apply();
    }
}
