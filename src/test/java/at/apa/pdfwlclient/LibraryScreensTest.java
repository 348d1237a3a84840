/*
 * Drives the library's screens through Robolectric, each started by an Intent and checked through
 * the shared preferences they write. Settings, the auto-delete dialog and its remind-later dialog
 * are checked by what they store. The server-error alert is checked to close, and the opt-in
 * activity by its log and its link back. The regions SOAP handler is checked both for the request
 * body it builds and for the regions it parses from a wrapped answer.
 */
package at.apa.pdfwlclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import at.apa.pdfwlclient.data.Region;
import at.apa.pdfwlclient.data.handler.AvailableRegionsHandler;
import at.apa.pdfwlclient.data.handler.ServerException;

import com.fenlavik.salzburgerwoche.Host;
import com.selvivex.epaper.Helper;
import com.selvivex.epaper.R;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

/** The library's screens started by Intent (settings, auto-delete dialog, opt-in test) and the regions SOAP call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryScreensTest {
	/**
	 * One day in milliseconds, 86,400,000, used to check the remind-later time.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private android.app.Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Each test reads and writes the same preferences the screens use.
		app = RuntimeEnvironment.getApplication();
		prefs = Application.getSharedPreferences();
		// This fixed ANDROID_ID reappears as the UDID in settings and as iss:udid in the SOAP
		// body.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// Runs pending main-looper work before a test starts.
		Host.idle();
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land-mdpi")
	public void settingsShowDeviceAndStoreAboAutoDeleteAndViewerLayout() {
		// Robolectric's StatFs uses 4096-byte blocks, so 524288 available blocks are 2^31 bytes,
		// which the auto-delete title shows as 2GB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1048576, 524288, 524288);
		SettingsActivity settings = Host.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		PreferenceScreen root = settings.getPreferenceScreen();
		assertEquals("Version: 1.0", root.getPreference(0).getTitle());
		assertEquals("UDID: a1b2c3d4", root.getPreference(1).getTitle());
		assertEquals("Ausgaben automatisch löschen  --  Freier Speicher: 2GB", root.getPreference(3).getTitle());
		Host.screenshot(settings, "issue7-library-settings-tablet");

		// enter opens each EditTextPreference's dialog, types the text and confirms it.
		enter(settings, "settings_abonumber", "4711");
		enter(settings, "settings_abopassword", "geheim");
		click(settings, settings.findPreference("settings_toogle_days"));
		// A non-numeric day count is entered; the count preference is then checked to still read
		// "20".
		enter(settings, "settings_period_days", "sieben");
		assertEquals("20", prefs.getString("settings_delete_number", null));
		// A numeric entry is accepted and is what the final check finds.
		enter(settings, "settings_period_days", "7");
		ListPreference layout = (ListPreference) settings.findPreference("tablet_viewer_layout");
		// Opens the layout list dialog; the unnumbered line after it picks row 1, stored as "1".
		click(settings, layout);
		((AlertDialog) layout.getDialog()).getListView().performItemClick(null, 1, 1);
		Host.idle();

		assertEquals("4711", prefs.getString("settings_abonumber", null));
		// The password is not kept as typed: it is compared with a fixed hex string under
		// KEY_ABOPASSWORD_MD5.
		assertEquals("e844731b60d40c766eac2cf7637b5c1b", prefs.getString(Application.KEY_ABOPASSWORD_MD5, null));
		assertTrue(prefs.getBoolean("settings_toogle_days", false));
		// Turning the day toggle on leaves the count toggle off.
		assertFalse(prefs.getBoolean("settings_toogle_number", true));
		assertEquals("7", prefs.getString("settings_period_days", null));
		assertEquals("1", prefs.getString("tablet_viewer_layout", null));
	}

	@Test
	public void autoDeletionDialogRejectsANonNumberAndRemindsLater() {
		AutoDeletionDialog dialog = startAutoDeletion();
		assertEquals(app.getString(R.string.deleteDialogTitleText), dialog.getTitle());
		Host.screenshot(dialog, "issue7-autodeletion-dialog");
		// The days rule is chosen before the invalid text goes in, so the rejection comes from the
		// day count.
		dialog.findViewById(R.id.delete_dialog_radio_days).performClick();
		((EditText) dialog.findViewById(R.id.delete_dialog_delete_period_days)).setText("sieben");
		dialog.findViewById(R.id.deleteDialogOkButton).performClick();
		// The rejection shows a toast, leaves the dialog open and stores nothing.
		assertEquals(app.getString(R.string.valid_number), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
		assertFalse(prefs.contains("settings_period_days"));

		// "Later" opens a second AlertDialog asking for the number of days.
		dialog.findViewById(R.id.deleteDialogLaterButton).performClick();
		AlertDialog later = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) later.findViewById(R.id.alert_dialog_remind_me_later_days)).setText("3");
		Host.screenshot(later, "issue7-autodeletion-remind-later");
		later.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The stored value is a timestamp taken at the click; ahead is that timestamp minus now.
		// For 3 days it lies at most 259,200,000 ms ahead, and the 60,000 ms margin allows for the
		// time passing between the click and the read.
		long ahead = prefs.getLong("settings_remind_later_days", 0) - new Date().getTime();
		assertTrue(ahead > 3 * DAY - 60000 && ahead <= 3 * DAY);
		// Confirming the reminder also finishes the auto-delete dialog.
		assertTrue(dialog.isFinishing());
	}

	/** MainActivity's auto-delete reads the days under settings_period_days, the count under settings_delete_number, each behind its toggle. */
	@Test
	public void autoDeletionStoresTheChosenRuleWhereAutoDeleteReadsIt() {
		AutoDeletionDialog dialog = startAutoDeletion();
		dialog.findViewById(R.id.delete_dialog_radio_days).performClick();
		dialog.findViewById(R.id.delete_dialog_radio_number).performClick();
		// Switching days, number, days ends on the days rule, so the radio buttons switch back and
		// forth.
		dialog.findViewById(R.id.delete_dialog_radio_days).performClick();
		EditText days = (EditText) dialog.findViewById(R.id.delete_dialog_delete_period_days);
		// A tap on the field has to give it focus.
		Viewers.tap(days, 10, 10);
		assertTrue(days.isFocused());
		// "007" is stored as "7".
		days.setText("007");
		dialog.findViewById(R.id.deleteDialogOkButton).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals("7", prefs.getString("settings_period_days", null));
		// Choosing days empties the count and turns its toggle off, so the two rules never both
		// hold a value.
		assertEquals("", prefs.getString("settings_delete_number", null));
		assertTrue(prefs.getBoolean("settings_toogle_days", false));
		assertFalse(prefs.getBoolean("settings_toogle_number", true));

		// A fresh dialog with no radio clicked; the checks after OK expect the count rule stored
		// and the days emptied.
		dialog = startAutoDeletion();
		((EditText) dialog.findViewById(R.id.delete_dialog_delete_period_number)).setText("5");
		dialog.findViewById(R.id.deleteDialogOkButton).performClick();
		assertEquals("5", prefs.getString("settings_delete_number", null));
		assertEquals("", prefs.getString("settings_period_days", null));
		assertFalse(prefs.getBoolean("settings_toogle_days", true));
		assertTrue(prefs.getBoolean("settings_toogle_number", false));
	}

	/** A server error other than an expired client shows its message and a button that closes it. */
	@Test
	public void aServerErrorShowsItsMessageAndCanBeClosed() {
		// setup() takes the activity through create, start and resume, so it can show a dialog.
		BaseBaseActivity activity = Robolectric.buildActivity(BaseBaseActivity.class).setup().get();
		activity.handleServerExceptions(new ServerException("Server nicht erreichbar"));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Server nicht erreichbar", shadowOf(alert).getMessage());
		// The positive button closes the alert after the looper has run.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void optInTestLogsTheIntentAndShowsALinkBackToItself() throws Exception {
		// Action and issue data matching the opt-in activity; the first assertion checks that the
		// manifest resolves this intent to it.
		Intent show = new Intent("at.apa.pdfwlclient.SHOW").setDataAndType(Uri.parse("issue://WXYZ/3701"), "text/plain");
		assertEquals(OptInTest.class.getName(), app.getPackageManager().resolveActivity(show, 0).activityInfo.name);
		// setClassName makes the start explicit while keeping action and data for the log.
		OptInTest optIn = Host.start(OptInTest.class, show.setClassName(app, OptInTest.class.getName()));
		// The log holds the action, the data URI and its last path segment, 3701.
		String log = ShadowLog.getLogsForTag("TailoredEpaper").toString();
		assertTrue(log, log.contains("Action:at.apa.pdfwlclient.SHOW") && log.contains("Data: issue://WXYZ/3701")
				&& log.contains("LastPathElement: 3701"));

		// The WebView is the first child of the activity's content frame.
		WebView web = (WebView) ((ViewGroup) optIn.findViewById(android.R.id.content)).getChildAt(0);
		String html = shadowOf(web).getLastLoadData().data;
		assertTrue(html, html.endsWith("\">Link wieder hier her</a>"));
		// The text between the first and the last double quote is the link's href, parsed as an
		// intent URI that must resolve back to OptInTest.
		Intent link = Intent.parseUri(html.substring(html.indexOf('"') + 1, html.lastIndexOf('"')), 0);
		assertEquals(OptInTest.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
	}

	@Test
	public void availableRegionsBuildsTheRequestFromTheDeviceAndParsesTheAnswer() {
		AvailableRegionsHandler handler = new AvailableRegionsHandler();
		// The body takes its values from the device: udid from the ANDROID_ID set in setUp,
		// smartphone from the phone configuration, and en_US as Robolectric's default locale.
		String body = handler.createSoapBodyMessage();
		assertTrue(body, body.contains("<pdf:availableRegions>\n<iss:appKey>WXYZ</iss:appKey>\n<iss:networkType>3g</iss:networkType>\n<iss:udid>a1b2c3d4</iss:udid>\n"
				+ "<iss:deviceType>smartphone</iss:deviceType>\n<iss:deviceLocale>en_US</iss:deviceLocale>\n"
				+ "<iss:clientVersion>1.0</iss:clientVersion>\n</pdf:availableRegions>"));

		// The entity &amp; arrives in the region name as a plain &.
		List<Region> regions = parse(handler, "<r:return><x:name>Flachgau</x:name><x:shortcut>FL</x:shortcut></r:return>"
				+ "<r:return><x:name>Stadt &amp; Umgebung</x:name><x:shortcut>SU</x:shortcut></r:return>");
		assertEquals(2, regions.size());
		assertEquals("Flachgau", regions.get(0).getName());
		assertEquals("FL", regions.get(0).getShortcut());
		assertEquals("Stadt & Umgebung", regions.get(1).getName());
		assertEquals("SU", regions.get(1).getShortcut());

		// Whitespace between elements does not end up in the parsed name or shortcut. The same
		// handler is reused, and only the new region is returned.
		regions = parse(handler, "\n  <r:return>\n    <x:name>Pinzgau</x:name>\n    <x:shortcut>PI</x:shortcut>\n  </r:return>\n");
		assertEquals("Pinzgau", regions.get(0).getName());
		assertEquals("PI", regions.get(0).getShortcut());
	}

	@Test
	public void availableRegionsAnswerWithoutRegionsLeavesNone() {
		AvailableRegionsHandler handler = new AvailableRegionsHandler();
		assertEquals(1, parse(handler, "<r:return><x:name>Lungau</x:name><x:shortcut>LU</x:shortcut></r:return>").size());
		// A reused handler that gets an answer without return elements yields an empty list, not
		// the earlier region.
		assertEquals(0, parse(handler, "").size());
	}

	private static List<Region> parse(AvailableRegionsHandler handler, String returns) {
		// Wraps the return elements in a SOAP envelope with the response element, so the handler
		// only sees the test's returns.
		String answer = "<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><r:availableRegionsResponse xmlns:r=\"urn:regions\" xmlns:x=\"urn:regions:xsd\">" + returns
				+ "</r:availableRegionsResponse></soapenv:Body></soapenv:Envelope>";
		// Helper.parse runs the SAX handler over the answer, and the handler collects the regions.
		Helper.parse(new InputSource(new StringReader(answer)), handler);
		return handler.getAvailableRegionsData().getRegions();
	}

	private AutoDeletionDialog startAutoDeletion() {
		// Host.start launches the activity with an explicit intent.
		return Host.start(AutoDeletionDialog.class, new Intent(app, AutoDeletionDialog.class));
	}

	/** A tap on the preference's row in the settings list. */
	private static void click(SettingsActivity settings, Preference preference) {
		ListView list = settings.getListView();
		// Finds the preference's row by identity in the list adapter and clicks that row, as a
		// user tap would.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		// Lets the click's dialog or value change happen before the caller goes on.
		Host.idle();
	}

	private static void enter(SettingsActivity settings, String key, String text) {
		// The key must name an EditTextPreference, otherwise the cast throws ClassCastException.
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		click(settings, preference);
		// The dialog is open after click, so its EditText takes the text before the positive
		// button confirms it.
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}
}
