/*
 * Serializable magazine filled by KioskHandler setters: title, category, image URLs, feed URL and
 * the latest date text. The issues list starts empty and can be replaced as a whole through
 * setIssues. getIssues returns that list itself, not a copy. getAdPages returns a new empty list
 * on every call.
 */
package com.fenlavik.salzburgerwoche.xml;

import com.selvivex.epaper.model.IAdPage;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.Magazine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MagazineImpl implements Magazine, Serializable {
	
	/**
	 * Fixed, so the serialized form keeps the same identity while the class fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -7365795137792842171L;
	
	/**
	 * Starts empty, so getIssues never returns null unless setIssues is given null.
	 */
	private ArrayList<IIssue> issues = new ArrayList<IIssue>();
	private String feedUrl;
	private String category;
	private String title;
	private String imageUrl;
	private String smallImageUrl;
	/**
	 * Holds the feed's date text unparsed, as set by KioskHandler.
	 */
	private String latest;
	
	public MagazineImpl() {
	}
	
	@Override
	public String getLatest() {
		return latest;
	}
	
	public void setLatest(String latest) {
		this.latest = latest;
	}
	
	public void setImage(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setSmallImage(String smallImageUrl){
		this.smallImageUrl = smallImageUrl;
	}
	
	@Override
	public ArrayList<IIssue> getIssues() {
		return issues;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}
	
	public void setIssues(ArrayList<IIssue> issues) {
		this.issues = issues;
	}
	
	@Override
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String getImage() {
		return imageUrl;
	}

	
	@Override
	public String getSmallImage(){
		return smallImageUrl;
	}
	
	@Override
	public String getFeedUrl() {
		return feedUrl;
	}

	@Override
	public List<IAdPage> getAdPages() {
		return new ArrayList<IAdPage>(); // return empty list
	}
	
}
