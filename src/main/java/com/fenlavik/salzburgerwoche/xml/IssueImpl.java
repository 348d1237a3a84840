/*
 * One newspaper issue, whose files are kept in the directory issuesDir/key. Setting the key also
 * sets the issue date from the key's trailing yyyy-MM-dd. setDate can replace that date with a
 * dd.MM.yyyy value from the feed. Every instance holds exactly one SubIssueImpl, and page totals
 * are counted through it. Whether the issue is on disk is judged from the page info XML, cover.jpg
 * and page 1's high-res image. Loaded and total page counts are computed on first request and then
 * cached. News items are stepped through by their sort index.
 */
package com.fenlavik.salzburgerwoche.xml;

import android.util.Log;

import com.fenlavik.salzburgerwoche.util.Utils;
import com.selvivex.epaper.model.IIssue;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;
import com.selvivex.epaper.model.NewsItem;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * This represents a certain issue of the salzburger wochenzeitung,
 * which is a collection of pages, organized in SubIssues.
 * 
 * An Issue knows where to find its XML file, which will then contain all information about the single pages.
 * 
 * To check whether an issue is already downloaded, call exists(). If it returns false, the issue needs to be downloaded
 * 
 *
 */
public class IssueImpl implements IIssue {
	
	/**
	 * Name of the xml file in the /issueDirectory/issueKey directory
	 */
	public static final String PAGE_INFO_XML = "pageinfo_android.xml";
	
	/**
	 * Shared parser for feed dates written as dd.MM.yyyy.
	 */
	private static final DateFormat parseXML = new SimpleDateFormat("dd.MM.yyyy");
	
	private String downloadPath;

	/** Ends with the issue date as yyyy-MM-dd */
	private String key;
	
	private String weekday;
	
	/** e.g. Flachgauer Nachrichten */
	private String region;
	/** Root directory of all issues */
	private File issuesDir;
	/**
	 * Filled with the single subIssue by the private constructor, which both public constructors
	 * call through this().
	 */
	private Vector<ISubIssue> subIssues = new Vector<ISubIssue>();
	
	/**
	 * Since currently there are only single subIssues, we keep a pointer to simplify access
	 */
	private SubIssueImpl subIssue =  new SubIssueImpl(this);
	private String imageUrl;
	private String smallImageUrl;
	/**
	 * Null until first counted. After that it is only changed by incCountLoadedPages; both methods
	 * are synchronized.
	 */
	private Integer loadedPages;
	/**
	 * Cached on first call and not recomputed, so pages added later are not counted.
	 */
	private Integer numberOfPages;
	private Date date;
	private List<NewsItem> newsItems = new ArrayList<NewsItem>();
	/**
	 * Maps a news item's unique id to the item, filled by setNewsItems for the String-based next
	 * and prev.
	 */
	private HashMap<String, NewsItem> newsItemIds = new HashMap<String, NewsItem>();
	
	private IssueImpl() {
		subIssues.add(subIssue);
	}
	
	public IssueImpl(File issuesDir) {
		this();
		this.issuesDir = issuesDir;
	}
	
	public IssueImpl(File issuesDir, String key) {
		this();
		this.issuesDir = issuesDir;
		setKey(key);
	}
	
	/**
	 * Parses the date from the key right away, so the key must end in a numeric yyyy-MM-dd. A
	 * shorter or non-numeric ending throws from substring or parseInt.
	 */
	public void setKey(String key) {
		this.key = key;
		date = getDateFromKey();
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	@Override
	public String getRegion() {
		// Falls back to the key prefix when no region has been set.
		if(region == null) {
			return keyToRegion();
		}
		return region;
	}
	
	/**
	 * Maps a key prefix to a regional edition name. No prefix here is a prefix of another, so at
	 * most one matches; for example a key starting "swpo" gives "Pongauer Nachrichten". Any other
	 * key gives "Unbekannte Ausgabe".
	 */
	public String keyToRegion() {
		return 
				  key.startsWith("swfn") ? "Flachgauer Nachrichten"
				: key.startsWith("swlu") ? "Lungauer Nachrichten"
				: key.startsWith("swpi") ? "Pinzgauer Nachrichten"
				: key.startsWith("swpo") ? "Pongauer Nachrichten"
				: key.startsWith("swst") ? "Stadt Nachrichten"
				: key.startsWith("swtn") ? "Tennengauer Nachrichten"
				: key.startsWith("swmitt") ? "Mittersiller Nachrichten"
				: key.startsWith("swso") ? "Sonderbeilage"
				: "Unbekannte Ausgabe";
	}

	public void setRegion(String region) {
		this.region = region;
	}
	
	@Override
	public String getWeekday() {
		return weekday;
	}
	
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	
	@Override
	public String getDownloadPath() {
		return downloadPath;
	}
	
	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
	
	public String getSmallImageUrl() {
		return smallImageUrl;
	}
	
	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}
	
	@Override
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	@Override
	public Vector<ISubIssue> getSubIssues(){
		return subIssues;
	}
	
	/**
	 * True only when all three files are present. Any exception along the way is logged at verbose
	 * level and the result stays false.
	 */
	@Override
	public boolean exists(){
		boolean result = false;
		try {
			boolean pageInfo = getPageInfo().exists();
			boolean coverImage = getCoverImage().exists();
			boolean firstPage = getFirstPageHighResExists();
			if (pageInfo && coverImage && firstPage) {
				result = true;
			}
		}
		catch (Exception e) {
			Log.v("SalzburgerWoche", "issue.exists catched exception", e);
		}
		return result;
	}

	private boolean getFirstPageHighResExists() {
		// Checks a temporary PageImpl for page "1" instead of looking up the page list.
		return new PageImpl(subIssue, "1").getHighResImage().exists();
	}

	@Override
	public int getNumberOfPages() {
		// Sums the page counts of all sub-issues once, then serves the cached value.
		if (numberOfPages == null) {
			int count = 0;
			for (ISubIssue si : getSubIssues()) {
				count += si.getPages().size();
			}
			numberOfPages = count;
		}
		return numberOfPages;
	}
	
	@Override
	public File getHighresDirectory(){
		// Created on demand inside the issue directory, so callers get a path they can write to.
		File result = new File(getDirectory(), "highres");
		if(!result.exists()){
			result.mkdirs();
		}
		return result;
	}

	@Override
	public synchronized int getCountLoadedPages() {
		// Counts the pages whose files exist on the first call only. Later progress is tracked by
		// incCountLoadedPages, not by checking the files again.
		if(loadedPages == null){
			int count = 0;
			for(ISubIssue si : getSubIssues()){
				for(IPage page : si.getPages()){
					if(page.exists()) count++;
				}
			}
			loadedPages = count;
		}
		return loadedPages;
	}

	@Override
	public synchronized void incCountLoadedPages() {
		// If no count exists yet, counting starts from zero rather than from the files on disk.
		if(loadedPages == null) loadedPages = 0;
		loadedPages++;
	}
	
	@Override
	public IPage getPageForPageNumber(String pageNumber) {
		// Linear search over every page. It returns null for a null number or when no page
		// matches.
		if(pageNumber != null){
			for(ISubIssue si : getSubIssues()){
				for(IPage page : si.getPages()){
					if(pageNumber.equals(page.getNumber())){
						return page;
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public float getMaximumZoomFactor(){
		return 1f;
	}
	
	@Override
	public File getDirectory() {
		// Depends on issuesDir and key; getPageInfo, getCoverImage and getHighresDirectory all
		// resolve inside this directory.
		return new File(issuesDir, key);
	}
	
	@Override
	public File getPageInfo() {
		return new File(getDirectory(), PAGE_INFO_XML);
	}
	
	/**
	 * Cover image inside the issue directory.
	 */
	@Override
	public File getCoverImage() {
		return new File(getDirectory(), "cover.jpg");
	}
	
	/**
	 * For a key of length n ending in yyyy-MM-dd, the day is chars n-2..n, the month n-5..n-3 and
	 * the year n-10..n-6, which skips both hyphens. The month is reduced by one because Calendar
	 * months start at 0.
	 */
	private Date getDateFromKey() {
		int len = key.length();
		int d = Integer.parseInt(key.substring(len - 2, len));
		int m = Integer.parseInt(key.substring(len - 5, len - 3));
		int y = Integer.parseInt(key.substring(len -10, len - 6));
		Calendar cal = GregorianCalendar.getInstance();
		cal.clear(); // really important!, otherwise wrong times
		cal.set(y, m - 1, d);
		return cal.getTime();
	}
	
	@Override
	public String toString() {
		return key + ": " + imageUrl;
	}

	/**
	 * Replaces the key-derived date. If the text is not dd.MM.yyyy, the current time is stored and
	 * a warning logged.
	 */
	public void setDate(String date) {
		try {
			this.date = parseXML.parse(date);
		} catch (Exception e) {
			Log.w("SalzburgerWoche", "Parsing date failed", e);
			this.date = new Date();
		}
	}
	
	@Override
	public String getDate() {
		// Formats with an abbreviated month name, for example a day of 05 in March gives "05.Mar"
		// or the locale's month form, followed by the year.
		return android.text.format.DateFormat.format("dd.MMM yyyy", date).toString();
	}
	
	@Override
	public Date getDateObject() {
		return this.date;
	}
	
	/**
	 * Orders issues by date. Both issues need a date from setKey or setDate, or this throws.
	 */
	@Override
	public int compareTo(IIssue another) {
		return getDateObject().compareTo(another.getDateObject());
	}
	
	@Override
	public void delete() {
		Utils.delete(getDirectory());		
	}

	@Override
	public boolean fullyDownloaded() {
		// True as soon as every page file exists, and also when there are no pages at all.
		for(ISubIssue si : getSubIssues()){
			for(IPage page : si.getPages()){
				if(!page.exists()) return false;
			}
		}
		return true;
	}

	/**
	 * Uses the given list directly. An id given to several items maps to the last of them.
	 */
	public void setNewsItems(List<NewsItem> set) {
		newsItems = set;
		for(NewsItem item : set) {
			newsItemIds.put(item.getUniqueId(), item);
		}
	}
	
	/**
	 * An unknown id passes null on, which the NewsItem overload turns into a null result.
	 */
	public NewsItem next(String cur) {
		return next(newsItemIds.get(cur));
	}

	public NewsItem prev(String cur) {
		return prev(newsItemIds.get(cur));
	}
	
	@Override
	public NewsItem next(NewsItem cur) {
		NewsItem item = null;
		try {
			// Assumes an item's sort index equals its position in newsItems; index 3 yields
			// newsItems.get(4). A null item or an index out of range ends up in the catch and
			// returns null.
			int nextIdx = cur.getSortIndex() + 1;
			 item = newsItems.get(nextIdx);
		} catch (Exception e) {
			// no next item
		}
		return item;
	}

	@Override
	public NewsItem prev(NewsItem cur) {
		NewsItem item = null;
		try {
			// Same lookup one position back; index 0 asks for -1, which is caught and returns
			// null.
			int prevIdx = cur.getSortIndex() - 1;
			 item = newsItems.get(prevIdx);
		} catch (Exception e) {
			// no previous item
		}
		return item;
	}
	
}
