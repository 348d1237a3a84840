/*
 * Magazine with a fixed title, category and asset path. Both image getters return the same asset
 * URI, and feed, latest date, issues and ad pages are all null.
 */
package com.fenlavik.salzburgerwoche.test;

import com.selvivex.epaper.model.IAdPage;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.Magazine;

import java.util.List;

public class TestMagazine implements Magazine {

	private String title;
	private String category;

	private String path;

	public TestMagazine(String title, String category, String path){
		this.title = title;
		this.category = category;
		this.path = path;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getLatest() {
		return null;
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public String getImage() {
		return "assets://test/"+path;
	}

	@Override
	public String getSmallImage() {
		return "assets://test/"+path;
	}

	@Override
	public String getFeedUrl() {
		return null;
	}

	@Override
	public List<IIssue> getIssues() {
		return null;
	}

	@Override
	public List<IAdPage> getAdPages() {
		return null;
	}
	
	/**
	 * Returns the title, so string conversions show the magazine name.
	 */
	@Override
	public String toString() {
		return title;
	}

}
