/*
 * Serializable publication contract: title, images, feed URL, category, issues, ad pages and a
 * latest value.
 */
package com.selvivex.epaper.model;

import java.io.Serializable;
import java.util.List;

public interface Magazine extends Serializable {
	/**
	 * Category strings named like the kiosk's three magazine groups.
	 */
	public final static String CATEGORY_MAIN = "main";
	public final static String CATEGORY_SECONDARY = "secondary";
	public final static String CATEGORY_SPECIAL = "special";

	public abstract List<IIssue> getIssues();

	public abstract String getSmallImage();

	public abstract String getFeedUrl();

	public abstract String getTitle();

	public abstract String getCategory();
	
	public abstract String getImage();
	
	public abstract List<IAdPage> getAdPages();
	
	public abstract String getLatest();
}
