/*
 * Serializable set of magazines, available in full or as main, secondary and special groups.
 */
package com.selvivex.epaper.model;

import java.io.Serializable;
import java.util.List;

public interface Kiosk extends Serializable {

	List<Magazine> getMainMagazines();

	List<Magazine> getSecondaryMagazines();

	List<Magazine> getSpecialMagazines();
	
	List<Magazine> getMagazines();

}
