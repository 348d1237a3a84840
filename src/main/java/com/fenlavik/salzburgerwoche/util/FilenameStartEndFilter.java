/*
 * Accepts file names that begin with the given prefix and end with the given suffix; an empty
 * string matches any name on that side.
 */
package com.fenlavik.salzburgerwoche.util;

import java.io.File;
import java.io.FilenameFilter;

public final class FilenameStartEndFilter implements FilenameFilter {
	
	private String  startExp;
	private String  endExp;
	
	public FilenameStartEndFilter ( String startExp, String endExp ) {
	        this.startExp = startExp;
	        this.endExp = endExp;
	}
	
	public boolean accept ( File file, String name ) {
	        return name.startsWith( startExp ) && name.endsWith( endExp );
	}
}
