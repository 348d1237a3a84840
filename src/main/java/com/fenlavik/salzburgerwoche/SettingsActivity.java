/*
 * Builds the settings screen in code: an auto-delete category with two checkboxes, delete by days
 * or by count, each enabling its own numeric field, followed by a read-only row with the app's
 * version and build. The category title includes the free external storage in GB, in a shorter
 * form on a smartphone at 0 or 180 degree rotation. The two checkboxes behave like radio buttons,
 * and switching modes resets the other mode's field to 20. Both numeric fields accept only whole
 * numbers from 1 to 100.
 */
package com.fenlavik.salzburgerwoche;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.DecimalFormat;

public class SettingsActivity extends PreferenceActivity {

	public final static String KEY_SETTINGS_PERIOD_NUMBER = "settings_delete_number";

	public static final String KEY_SETTINGS_TOOGLE_DAYS = "settings_toogle_days";
	public static final String KEY_SETTINGS_TOOGLE_NUMBER = "settings_toogle_number";

	public final static String KEY_SETTINGS_PERIOD_DAYS = "settings_period_days";
	public static final String KEY_SETTINGS_REMIND_LATER_DAYS = "settings_remind_later_days";

	private EditTextPreference versionNameEdit;

	private PreferenceScreen root = null;

	private EditTextPreference editDeletePeriodInDays = null;
	private CheckBoxPreference radioDeleteDays = null;
	private CheckBoxPreference radioDeleteNumber = null;
	private EditTextPreference editDeletePeriodNumber;
	private PreferenceCategory deleteCat = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title has to be requested before any content is set; setFeatureInt below then
		// fills it with the window_title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		// root must exist before addDeleteCategory, which adds to it; this order also puts the
		// delete category above the version row.
		root = this.getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(root);

		addDeleteCategory();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		// getPackageInfo can throw NameNotFoundException; any failure here is only logged, and the
		// screen shows without the version row.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);

			versionNameEdit = new EditTextPreference(this);
			// Disabled and not selectable, so the row only displays the version and build.
			versionNameEdit.setEnabled(false);
			versionNameEdit.setSelectable(false);
			versionNameEdit.setTitle("Version: " + pi.versionName);
			versionNameEdit.setSummary("Build: " + pi.versionCode);
			root.addPreference(versionNameEdit);

		}
		catch (Exception e) {
			Log.w("WeeklyPaper", "Showing version name failed", e);
		}
	}

	/**
	 * Builds the auto-delete category. Each checkbox is added to the category before the field
	 * that depends on it. The click listeners reach the other checkbox and field through these
	 * fields, which are all assigned before any click can happen.
	 */
	private void addDeleteCategory() {
		//Set up Categorys
		deleteCat = new PreferenceCategory(this);

		String title;

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Casting before multiplying avoids int overflow: 1,000,000 blocks of 4096 bytes give
		// 4,096,000,000 bytes, above the int maximum; divided by 1073741824 bytes per GB that is
		// 3.8147, shown as "3.81".
		double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
		double gigAvailable = sdAvailSize / 1073741824;

		// "#.##" keeps up to two decimals and drops trailing zeros, so 2.50 shows as "2.5" and 2.0
		// as "2".
		DecimalFormat twoDecimalForm = new DecimalFormat("#.##");


		// The short title with a tight separator is used only on a smartphone not rotated by 90 or
		// 270 degrees; every other case gets the long title.
		if (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation() != Surface.ROTATION_90
				&& ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation() != Surface.ROTATION_270
				&& Application.isSmartPhone()) {

			title = getResources().getString(R.string.settings_abo_auto_delete_title_short);
			title += "--" + "Freier Speicher: " + twoDecimalForm.format(gigAvailable) + "GB";

		} else {

			title = getResources().getString(R.string.settings_abo_auto_delete_title);
			title += "  --  " + "Freier Speicher: " + twoDecimalForm.format(gigAvailable) + "GB";

		}
		deleteCat.setTitle(title);

		root.addPreference(deleteCat);

		radioDeleteDays = new CheckBoxPreference(this);
		radioDeleteDays.setKey(KEY_SETTINGS_TOOGLE_DAYS);
		radioDeleteDays.setTitle(R.string.settings_toogle_days);
		radioDeleteDays.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The click has already toggled this box. Clearing the other box, then re-checking
				// this one if both are off, makes the pair act like radio buttons: clicking the
				// checked box leaves it checked.
				radioDeleteNumber.setChecked(false);
				if (!radioDeleteDays.isChecked() && !radioDeleteNumber.isChecked()) {

					radioDeleteDays.setChecked(true);

				}

				// Resets the count field of the mode just left; setText stores the value directly
				// without going through that field's change listener.
				editDeletePeriodNumber.setText("20");

				return true;

			}
		});

		radioDeleteNumber = new CheckBoxPreference(this);
		radioDeleteNumber.setKey(KEY_SETTINGS_TOOGLE_NUMBER);
		radioDeleteNumber.setTitle(R.string.settings_toogle_number);
		// With nothing stored, count mode starts on and the days box starts off.
		radioDeleteNumber.setDefaultValue(true);
		radioDeleteNumber.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				radioDeleteDays.setChecked(false);
				if (!radioDeleteDays.isChecked() && !radioDeleteNumber.isChecked()) {

					radioDeleteNumber.setChecked(true);

				}

				editDeletePeriodInDays.setText("20");

				return true;
			}

		});

		deleteCat.addPreference(radioDeleteDays);

		editDeletePeriodInDays = new EditTextPreference(this);

		editDeletePeriodInDays.setDialogTitle(R.string.settings_abo_delete_period_days_title);
		editDeletePeriodInDays.setKey(KEY_SETTINGS_PERIOD_DAYS);
		editDeletePeriodInDays.setTitle(R.string.settings_abo_delete_period_days);
		editDeletePeriodInDays.setSummary(R.string.settings_abo_delete_period_days_summary);
		deleteCat.addPreference(editDeletePeriodInDays);
		// The days field is disabled whenever the days box is unchecked; the count field below is
		// tied to its box the same way.
		editDeletePeriodInDays.setDependency(KEY_SETTINGS_TOOGLE_DAYS);

		deleteCat.addPreference(radioDeleteNumber);
		editDeletePeriodNumber = new EditTextPreference(this);
		editDeletePeriodNumber.setDialogTitle(R.string.settings_abo_delete_period_number_title);
		editDeletePeriodNumber.setKey(KEY_SETTINGS_PERIOD_NUMBER);
		editDeletePeriodNumber.setTitle(R.string.settings_abo_delete_period_number);
		editDeletePeriodNumber.setSummary(R.string.settings_abo_delete_period_number_summary);
		// Matches the "20" the days checkbox listener writes back.
		editDeletePeriodNumber.setDefaultValue("20");
		deleteCat.addPreference(editDeletePeriodNumber);
		editDeletePeriodNumber.setDependency(KEY_SETTINGS_TOOGLE_NUMBER);

		// Only whole numbers 1 to 100 are accepted; returning false leaves the stored value
		// unchanged, except that a non-number clears this field. An accepted value resets the
		// remind-later value to 0.
		editDeletePeriodInDays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String val = newValue.toString();
				try {
					// An empty or decimal entry such as "1.5" throws NumberFormatException; "0"
					// and "101" fail the range check, while "1" and "100" pass.
					int intval = Integer.parseInt(val);

					if (intval < 1 || intval > 100) {

						showToast(getString(R.string.valid_number));
						return false;

					} else {

						setRemindMeLaterPreference();

					}
				}
				catch (NumberFormatException e) {

					showToast(getString(R.string.valid_number));
					editDeletePeriodInDays.setText("");
					return false;
				}
				return true;
			}
		});


		// Same 1 to 100 check as the days field, but a non-number leaves the stored count
		// untouched; an accepted value also resets remind-later to 0.
		editDeletePeriodNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String val = newValue.toString();
				try {
					int intval = Integer.parseInt(val);

					if (intval < 1 || intval > 100) {

						showToast(getString(R.string.valid_number));
						return false;

					} else {

						setRemindMeLaterPreference();

					}
				}
				catch (NumberFormatException e) {

					showToast(getString(R.string.valid_number));
					return false;
				}
				return true;
			}
		});

	}

	private void showToast(String text) {
		// The application context is used, so the toast does not hold on to this activity.
		Context context = getApplicationContext();

		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	private void setRemindMeLaterPreference() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Stored as a long, so readers must use getLong; commit writes synchronously before
		// returning.
		sharedPrefs.edit().putLong(KEY_SETTINGS_REMIND_LATER_DAYS, 0).commit();
	}


}
