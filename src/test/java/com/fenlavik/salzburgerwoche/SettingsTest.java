/*
 * Tests the settings screen. It is reached from the viewer's options menu, reports free storage in
 * its first category title, and stores the day rule in the default shared preferences. The change
 * listener of both number preferences accepts only 1 to 100 and shows the valid_number toast
 * otherwise. The click helper finds a preference row by key and taps it the way a user would, then
 * idles so the toggle or dialog takes effect.
 */
package com.fenlavik.salzburgerwoche;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.os.Environment;
import android.view.Window;
import android.widget.ListView;

import at.apa.pdfwlclient.SmartphoneJPGViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The app's settings, opened from the viewer's options menu; its number check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

	/**
	 * Scans every row and clicks each one whose Preference key equals key, using the list position
	 * as both position and id.
	 */
	static void click(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		Host.idle();
	}

	@Test
	public void viewerMenuOpensSettingsThatStoreTheRule() throws Exception {
		Host.startFeeds();
		Host.idle();
		// Registers 524288 available blocks for external storage, which the first category title
		// must report as "Freier Speicher: 2GB".
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// An on-disk issue is made current, so the viewer started with its ISSUE_ID has an issue
		// to show.
		Application.getEpaperHandler().setCurrentIssue(IssueDownloadTest.onDisk("swfn-2012-10-11", "swfn-2012-10-11"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SmartphoneJPGViewerActivity.class).putExtra("ISSUE_ID", "swfn-2012-10-11");
		SmartphoneJPGViewerActivity viewer = Host.start(SmartphoneJPGViewerActivity.class, i);
		// clickMenuItem returns true only if the viewer handled the settings item, which then
		// starts SettingsActivity.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.menu_item_options_settings));
		SettingsActivity settings = Host.startNext(SettingsActivity.class, 5000);
		assertTrue(settings.getWindow().hasFeature(Window.FEATURE_CUSTOM_TITLE));
		Host.screenshot(settings, "issue4-settings-1");
		assertTrue(((PreferenceCategory) settings.getListView().getItemAtPosition(0)).getTitle().toString().endsWith("Freier Speicher: 2GB"));

		// Turns on the days rule, opens the days dialog, enters 7 and confirms with the positive
		// button.
		click(settings, SettingsActivity.KEY_SETTINGS_TOOGLE_DAYS);
		click(settings, SettingsActivity.KEY_SETTINGS_PERIOD_DAYS);
		EditTextPreference days = (EditTextPreference) settings.findPreference(SettingsActivity.KEY_SETTINGS_PERIOD_DAYS);
		days.getEditText().setText("7");
		Host.screenshot(days.getDialog(), "issue4-settings-2-days");
		((AlertDialog) days.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Host.screenshot(settings, "issue4-settings-3");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertTrue(prefs.getBoolean("settings_toogle_days", false));
		assertEquals("7", prefs.getString("settings_period_days", ""));
		// The default passed here is true, so the assertion holds only if false is stored for the
		// number toggle; likewise "20" must be the stored delete number, not the "" fallback.
		assertFalse(prefs.getBoolean("settings_toogle_number", true));
		assertEquals("20", prefs.getString("settings_delete_number", ""));
	}

	/** Both numbers take whole numbers 1..100 only; anything else shows valid_number. */
	@Test
	public void numberCheckAcceptsOneToHundred() {
		SettingsActivity settings = Host.start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		for (String key : new String[] {SettingsActivity.KEY_SETTINGS_PERIOD_DAYS, SettingsActivity.KEY_SETTINGS_PERIOD_NUMBER}) {
			Preference p = settings.findPreference(key);
			// 0 and 101 lie just outside the range and x is not a number; 1 and 100 are the
			// inclusive bounds. Resetting the toasts first means a valid value must produce no
			// toast at all.
			for (String value : new String[] {"0", "101", "x", "1", "100"}) {
				ShadowToast.reset();
				boolean ok = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
				assertEquals(key + "=" + value, value.equals("1") || value.equals("100"), ok);
				assertEquals(ok ? null : settings.getString(R.string.valid_number), ShadowToast.getTextOfLatestToast());
			}
		}
		// a wrong days entry leaves the count as it was
		assertEquals("20", ((EditTextPreference) settings.findPreference(SettingsActivity.KEY_SETTINGS_PERIOD_NUMBER)).getText());
	}
}
