/*
 * Tests two screens started directly by Intent in a phone configuration: the "more apps" tab, and
 * the cover-flow example that returns a result. The first test makes the tab's first HTTPS load
 * fail by installing a socket factory that trusts no certificate, then restores it and uses the
 * error dialog's reload to reach the promoted app and its market link. It also wraps the default
 * ProxySelector to record which threads open connections. Both the selector and the SSL factory
 * are JVM-wide defaults, so each is restored in a finally block.
 */
package com.fenlavik.salzburgerwoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenlavik.salzburgerwoche.coverflow.CoverFlowExample;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The kiosk app's "more apps" tab and the cover-flow example, started by Intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoreScreensTest {

	/** As on Android, where the main thread may not use the network, the tab connects from another thread. */
	@Test
	public void kioskAppsTabShowsThePromotedAppOverHttpsAndReloadsAfterAFailure() throws Exception {
		// Each connection asks the default ProxySelector for a proxy, so the wrapper records the
		// thread making every connection and passes the request on to the previous selector.
		Host.startFeeds();
		List<Thread> connecting = new CopyOnWriteArrayList<>();
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				connecting.add(Thread.currentThread());
				return proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			showsThePromotedAppAndReloadsAfterAFailure();
		} finally {
			ProxySelector.setDefault(proxies);
		}
		// At least two connections are expected, the failed load and the reload, and none of them
		// may come from the test's own thread, the one that runs the UI.
		assertTrue(connecting.size() >= 2);
		assertFalse(connecting.contains(Thread.currentThread()));
	}

	private void showsThePromotedAppAndReloadsAfterAFailure() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskAppsTab.class);
		// Holds the previous default factory so that it can be put back.
		SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
		KioskAppsTab tab;
		try {
			// With the trust-nothing factory, the certificate check fails on the tab's first
			// connection, which should bring up the "Weitere Apps" error dialog.
			HttpsURLConnection.setDefaultSSLSocketFactory(trustingNothing());
			tab = Host.start(KioskAppsTab.class, intent);
			Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		} finally {
			// The factory is restored before the reload, so the second attempt can connect.
			HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
		}
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Weitere Apps", shadowOf(failed).getTitle());
		Host.screenshot(failed, "issue7-kioskapps-failed");

		// The neutral button reloads, and the test then waits for the app title to be filled in.
		failed.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TextView title = (TextView) tab.findViewById(R.id.apps_title);
		Host.idleUntil(() -> title.getText().length() > 0, 10000);
		assertEquals("Wanderkarte Musterland", title.getText().toString());
		assertEquals("Beispielverlag", ((TextView) tab.findViewById(R.id.apps_publisher)).getText().toString());
		assertEquals("Wanderwege und Hütten der Region, auch offline.", ((TextView) tab.findViewById(R.id.apps_description)).getText().toString());
		assertNotNull(((ImageView) tab.findViewById(R.id.apps_icon)).getDrawable());
		Host.screenshot(tab, "issue7-kioskapps");

		tab.findViewById(R.id.apps_downloadButton).performClick();
		Intent market = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=example.wanderkarte", market.getDataString());
	}

	@Test
	public void coverFlowExampleReturnsTheTappedCover() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// start launches the example for a result with request code 7; the recorded intent is then
		// used to start the example itself.
		CoverFlowExample.start(caller, 7);
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(7, request.requestCode);
		CoverFlowExample example = Host.start(CoverFlowExample.class, request.intent);
		assertEquals(1, ((ViewSwitcher) example.findViewById(R.id.switcher)).getDisplayedChild());
		Host.screenshot(example, "issue7-coverflow");

		Gallery covers = (Gallery) ((ViewGroup) example.findViewById(R.id.content)).getChildAt(0);
		assertEquals(5, covers.getCount());
		// Tapping position 1 shows the toast naming the chosen region, sets RESULT_OK and finishes
		// the example.
		covers.performItemClick(covers.getSelectedView(), 1, 1);
		assertEquals("Lungau gewählt!", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(example).getResultCode());
		assertTrue(example.isFinishing());
	}

	/**
	 * An empty key store, initialised by load(null, null), gives a TrustManagerFactory with no
	 * trusted certificates, so every TLS server certificate is rejected.
	 */
	private static SSLSocketFactory trustingNothing() throws Exception {
		KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
		empty.load(null, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(empty);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}
}
