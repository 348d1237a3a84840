package com.fenlavik.salzburgerwoche.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * File helpers of the kiosk app; the shared ones hand on to the epaper library's Utils.
 */
public final class Utils {

	public static final FileFilter DIRECTORY_FILE_FILTER = new DirectoryFileFilter();

	private Utils() {
	}

	public static void delete(File file) {
		at.apa.pdfwlclient.util.Utils.delete(file);
	}

	public static String getSha1Filename(String s) {
		return at.apa.pdfwlclient.util.Utils.getSha1Filename(s);
	}

	/** The file called name in dir, or null when dir holds none. */
	public static File getFile(File dir, String name) {
		File[] files = dir.listFiles(new FixFilenameFilter(name));
		return (files == null || files.length == 0) ? null : files[0];
	}

	/** Downloads url into dest. */
	public static void download(String url, File dest) throws Exception {
		InputStream is = new URL(url).openStream();
		OutputStream os = new FileOutputStream(dest);
		try {
			at.apa.pdfwlclient.util.Utils.copy(is, os);
		} finally {
			os.close();
			is.close();
		}
	}

	public static Bitmap getHalfSizeBitmap(Bitmap bitmap, float density) {
		return at.apa.pdfwlclient.util.Utils.getHalfSizeBitmap(bitmap, density);
	}
}
