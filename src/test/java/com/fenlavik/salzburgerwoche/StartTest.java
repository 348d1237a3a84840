/*
 * Exercises the splash start job and the kiosk feed parsing it rests on, with the stub feed server
 * serving files from disk. Two tests run SplashActivity, one with the feed server up and one with
 * it stopped, and check that MainActivity_ is reached in both cases. Two tests feed kiosk XML
 * straight to KioskHandler, one with the stored file and one cut off mid-tag.
 */
package com.fenlavik.salzburgerwoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlavik.salzburgerwoche.xml.KioskHandler;
import com.selvivex.epaper.Helper;
import com.selvivex.epaper.model.Kiosk;
import com.selvivex.epaper.model.Magazine;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

import stubserver.FeedServer;

/** Issue 2: the start job and the kiosk feed parsing it rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The stub server serves files as root/HOST/PATH, so this path is what it answers for
	 * feeds.example/tapps/feeds/kiosk.xml when its root is stubs/feeds.
	 */
	private static final File KIOSK = new File("stubs/feeds/feeds.example/tapps/feeds/kiosk.xml");

	@Test
	public void splashDownloadsKioskAndMovesOnToMainAfterTwoSeconds() {
		Host.startFeeds();
		long started = System.currentTimeMillis();
		Host.start(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
		// The clock starts before the splash is launched, so this bounds the whole wait before the
		// next activity from below.
		assertTrue(System.currentTimeMillis() - started >= 2000);
		// Eight is the full magazine count of the stored kiosk.xml, so the download must have
		// finished before the move on.
		assertEquals(8, Application.getDownloadManager().getKiosk().getMagazines().size());
		Host.startNext(MainActivity_.class, 15000);
	}

	@Test
	public void splashMovesOnWhenTheFeedServerIsDown() {
		// The finally block restarts the feeds, so later tests find the server running even when
		// an assertion here fails.
		FeedServer.stop();
		try {
			Host.start(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
			Host.startNext(MainActivity_.class, 15000);
			// With no reachable server the kiosk stays null, but the splash still moves on to
			// main.
			assertNull(Application.getDownloadManager().getKiosk());
		} finally {
			Host.startFeeds();
		}
	}

	@Test
	public void kioskFeedGivesCategoriesAndDates() throws Exception {
		KioskHandler handler = new KioskHandler();
		Helper.parse(new InputSource(new FileInputStream(KIOSK)), handler);
		Kiosk kiosk = handler.getKiosk();

		assertEquals(6, kiosk.getMainMagazines().size());
		assertEquals("Mittersiller Nachrichten", kiosk.getSecondaryMagazines().get(0).getTitle());
		assertEquals("Sonderbeilage", kiosk.getSpecialMagazines().get(0).getTitle());
		Magazine first = kiosk.getMagazines().get(0);
		assertEquals("11.10.2012", first.getLatest());
		assertEquals("http://feeds.example/tapps/feeds/epaper/flachgau.xml", first.getFeedUrl());
	}

	@Test
	public void brokenKioskFeedKeepsTheMagazinesReadBeforeTheFault() {
		// The input breaks off inside the second emagazine's category closing tag, so only A is
		// complete.
		String xml = "<kiosk><emagazine><title>A</title><category>MAIN</category></emagazine>"
				+ "<emagazine><title>B</title><category>special</cat";
		KioskHandler handler = new KioskHandler();
		Helper.parse(new InputSource(new StringReader(xml)), handler);

		assertEquals(1, handler.getKiosk().getMagazines().size());
		assertEquals("A", handler.getKiosk().getMainMagazines().get(0).getTitle());
	}
}
