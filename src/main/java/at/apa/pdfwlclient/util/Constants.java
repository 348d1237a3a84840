/*
 * Shared numeric settings: gallery view modes, overlay width, demo page count and a start-screen
 * duration.
 */
package at.apa.pdfwlclient.util;

public class Constants {

	public static final int GALLERY_PAGE_VIEW = 0;
	public static final int GALLERY_CHAPTER_VIEW = 1;
	public static final float STARTSCREEN_DURATION_KURIER = 0;

	public static final int  overlayWidth = 40;
	public static final int demoPageSize = 3;

}
