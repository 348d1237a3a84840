/*
 * Accessors for an ad page's site id and page number.
 */
package com.selvivex.epaper.model;

public interface IAdPage {
	String getSiteId();

	String getPageNumber();

	void setSiteId(String siteId);

	void setPageNumber(String pageNumber);
}
