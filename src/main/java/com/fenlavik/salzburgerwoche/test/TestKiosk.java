/*
 * Kiosk backed by fixed in-memory magazine lists, with images served from the app assets. There
 * are three hard-coded arrays for main, secondary and special titles. Each category getter copies
 * its array into a new ArrayList through toList, so callers can change the result without touching
 * the arrays. getMagazines is not supported and throws.
 */
package com.fenlavik.salzburgerwoche.test;

import com.selvivex.epaper.model.Kiosk;
import com.selvivex.epaper.model.Magazine;

import java.util.ArrayList;
import java.util.List;

public class TestKiosk implements Kiosk {
	/**
	 * Category strings handed to each TestMagazine; the getters choose their array directly and
	 * never compare against these values.
	 */
	private static final String MAIN_CATEGORY = "MAIN";
	private static final String SPECIAL_CATEGORY = "SEPCIAL";
	private static final String SECONDARY_CATEGORY = "SECONDARY";
	
	private TestMagazine[] main = new TestMagazine[]{
			new TestMagazine("Stadt Salzburg", MAIN_CATEGORY, "main/stadtsalzburg.jpg"),
			new TestMagazine("Flachgauer Nachrichten", MAIN_CATEGORY, "main/flachgauer.jpg"),
			new TestMagazine("Pongauer Nachrichten", MAIN_CATEGORY, "main/pongauer.jpg"),
			new TestMagazine("Pinzgauer Nachrichten", MAIN_CATEGORY, "main/pinzgauer.jpg"),
			new TestMagazine("Tennengauer Nachrichten", MAIN_CATEGORY, "main/tennengauer.jpg"),
	};
	
	private TestMagazine[] secondary = new TestMagazine[] {
			new TestMagazine("Ruperti Nachrichten", SECONDARY_CATEGORY, "secondary/ruperti.jpg"),
			new TestMagazine("Chiemsee Nachrichten", SECONDARY_CATEGORY, "secondary/chiemsee.jpg")
	};
	
	private TestMagazine[] special = new TestMagazine[] {
			new TestMagazine("Halleiner Nachrichten", SPECIAL_CATEGORY, "special/halleiner.jpg"),
			new TestMagazine("Hohe Tauern", SPECIAL_CATEGORY, "special/hohetauern.jpg"),
			new TestMagazine("Meine Nachrichten", SPECIAL_CATEGORY, "special/meine.jpg"),
			new TestMagazine("Sommer Nachrichten", SPECIAL_CATEGORY, "special/sommer.jpg"),
	};
	
	@Override
	public List<Magazine> getMagazines() {
		// Calling the full-list getter on this kiosk always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Magazine> getMainMagazines() {
		return toList(main);
	}

	/**
	 * Copies the array in order into a fresh list typed as Magazine.
	 */
	private List<Magazine> toList(TestMagazine[] mags) {
		List<Magazine> result = new ArrayList<Magazine>();
		for (TestMagazine m : mags){
			result.add(m);
		}
		return result;
	}

	@Override
	public List<Magazine> getSpecialMagazines() {
		return toList(special);
	}

	@Override
	public List<Magazine> getSecondaryMagazines() {
		return toList(secondary);
	}


}
