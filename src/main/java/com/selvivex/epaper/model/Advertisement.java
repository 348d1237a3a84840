/*
 * Serializable ad entry: the static strings name the XML attributes PageHandler reads, and init
 * derives the ad's portrait and landscape image files.
 */
package com.selvivex.epaper.model;

import java.io.File;
import java.io.Serializable;

public class Advertisement implements Serializable {
	public static String PAGE_NR = "pageNr";
	public static String PDF_LANDSCAPE = "pdfLandscape";
	public static String PDF_PORTRAIT = "pdfPortrait";
	public static String URL = "url";
	private static final long serialVersionUID = -7720214109327991214L;

	public String pageNr;
	public String pdfLandscape;
	public String pdfPortrait;
	public String url;
	public File portraitFile;
	public File landscapeFile;

	public void init(IPage page) {
		File dir = new File(page.getDirectory(), "ads");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// pageNr "5" gives ad_5_portrait.jpg in the page directory's ads folder; an unset pageNr
		// yields ad_null_portrait.jpg.
		portraitFile = new File(dir, "ad_" + pageNr + "_portrait" + ".jpg");
		landscapeFile = new File(dir, "ad_" + pageNr + "_landscape" + ".jpg");

	}
}
