package com.fenlavik.salzburgerwoche;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Auto-delete when the main screen starts, by the rules SettingsActivity stores. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoDeleteTest {

	@Before
	public void setUp() {
		Host.startFeeds();
		Host.idle();
	}

	/** Starts the main screen with the rules and the issues given, until its deletion has finished. */
	static TreeSet<String> startMain(String days, String count, String... keys) throws Exception {
		at.apa.pdfwlclient.util.Utils.delete(Application.getDownloadDirectory());
		for (String key : keys) {
			IssueDownloadTest.onDisk(key, "sample-2pages");
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings_toogle_days", true).putString("settings_period_days", days)
				.putBoolean("settings_toogle_number", true).putString("settings_delete_number", count).commit();
		ShadowToast.reset();
		MainActivity_ main = Host.start(MainActivity_.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class));
		Host.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.auto_delete_issues_finished)), 10000);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.auto_delete_issues_started)));
		return new TreeSet<String>(Arrays.asList(Application.getDownloadDirectory().list()));
	}

	/** By count the newest N stay; the empty days value leaves that rule off. */
	@Test
	public void mainStartKeepsNewestByCountWithToasts() throws Exception {
		assertEquals(new TreeSet<String>(Arrays.asList("swfn-2012-10-11")),
				startMain("", "1", "swfn-2012-10-04", "swfn-2012-10-11", "swfn-2012-09-27"));
	}

	/** By days, issues older than N days go; a count that is empty, at or above the issues keeps all. */
	@Test
	public void byDaysDeletesOlderIssues() throws Exception {
		LocalDate today = LocalDate.now();
		String[] keys = new String[4];
		int[] ages = {1, 6, 8, 30};
		for (int i = 0; i < 4; i++) {
			keys[i] = "swfn-" + today.minusDays(ages[i]);
		}
		for (String count : new String[] {"", "4"}) {
			assertEquals(count, new TreeSet<String>(Arrays.asList(keys[0], keys[1])), startMain("7", count, keys));
		}
	}
}
