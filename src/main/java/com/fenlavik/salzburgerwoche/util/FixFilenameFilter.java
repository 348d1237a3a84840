/*
 * Accepts only a file name exactly equal to the given name, with case counted.
 */
package com.fenlavik.salzburgerwoche.util;

import java.io.File;
import java.io.FilenameFilter;

public final class FixFilenameFilter implements FilenameFilter {
	
	private String  name;
	
	public FixFilenameFilter(String name) {
        this.name = name;
	}
	
	public boolean accept(File dir, String filename) {
		return filename.equals(name);
	}

}
