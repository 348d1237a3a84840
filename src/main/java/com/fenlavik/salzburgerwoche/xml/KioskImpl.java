/*
 * Holds magazines in the order they were added and returns them filtered by category. getMagazines
 * exposes the live list, while each category getter builds a new list. Matching ignores case, and
 * a magazine with a null or unknown category appears only in getMagazines.
 */
package com.fenlavik.salzburgerwoche.xml;

import com.selvivex.epaper.model.Kiosk;
import com.selvivex.epaper.model.Magazine;

import java.util.ArrayList;
import java.util.List;

public class KioskImpl implements Kiosk {
	ArrayList<Magazine> magazines = new ArrayList<Magazine>();
	
	@Override
	public List<Magazine> getMagazines() {
		return magazines;
	}

	public void addMagazine(Magazine m){
		magazines.add(m);
	}

	@Override
	public List<Magazine> getMainMagazines() {
		ArrayList<Magazine> result = new ArrayList<Magazine>();
		for(Magazine m : magazines){
			// A constant on the left lets a null category simply fail to match.
			if("main".equalsIgnoreCase(m.getCategory())){
				result.add(m);
			}
		}
		return result;
	}

	@Override
	public List<Magazine> getSpecialMagazines() {
		ArrayList<Magazine> result = new ArrayList<Magazine>();
		for(Magazine m : magazines){
			String category = m.getCategory();
			if("special".equalsIgnoreCase(category)){
				result.add(m);
			}
		}
		return result;
	}

	@Override
	public List<Magazine> getSecondaryMagazines() {
		ArrayList<Magazine> result = new ArrayList<Magazine>();
		for(Magazine m : magazines){
			String category = m.getCategory();
			if("secondary".equalsIgnoreCase(category)){
				result.add(m);
			}
		}
		return result;
	}
	
}
