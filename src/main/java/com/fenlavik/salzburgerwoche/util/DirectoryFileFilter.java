/*
 * Accepts only files that are directories.
 */
package com.fenlavik.salzburgerwoche.util;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
