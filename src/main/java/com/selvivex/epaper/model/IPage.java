/*
 * Contract for one page of a sub-issue: number, image name, size, sort index, local image files,
 * overlay blocks, news items and advertisement state.
 */
package com.selvivex.epaper.model;

import java.io.File;
import java.util.Vector;

public interface IPage {
	String getSiteId();

	String getImage();

	String getNumber();

	boolean exists();

	ISubIssue getOwner();

	Vector<Block> getBlocks();

	String getChapter();

	File getDirectory();

	File getHighResImage();

	Vector<NewsItem> getNewsItems();

	File getThumbnail();

	float getWidth();

	float getHeight();

	int getSortIndex();

	void setComplete();

	boolean isAdPage();

	void setAdPage(boolean b);

	Advertisement getAd();
}
