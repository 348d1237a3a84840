/*
 * Contract for one issue: date and key data, page lookup by number, local directories and
 * page-info file, news item navigation, download state and page counters, and its sub-issues;
 * issues are comparable and serializable.
 */
package com.selvivex.epaper.model;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public interface IIssue extends Comparable<IIssue>, Serializable {
	String getDate();

	String getWeekday();

	Date getDateObject();

	String getDownloadPath();

	int getNumberOfPages();

	IPage getPageForPageNumber(String pageNumber);

	String getKey();

	/*
	 * image methods
	 */

	String getImageUrl();

	File getCoverImage();

	File getDirectory();

	File getPageInfo();

	File getHighresDirectory();

	float getMaximumZoomFactor();

	String getRegion();

	NewsItem next(NewsItem from);

	NewsItem prev(NewsItem from);

	void delete();

	boolean exists();

	boolean fullyDownloaded();

	int getCountLoadedPages();

	void incCountLoadedPages();

	Vector<ISubIssue> getSubIssues();
}
