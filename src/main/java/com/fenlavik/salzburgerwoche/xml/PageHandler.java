/*
 * Turns a page-info XML document into the pages of one sub-issue during a SAX parse. Page elements
 * become PageImpl objects in document order, indexed by their nr; overlay elements add a block and
 * a news item to the latest page; advertisement elements attach to an earlier page with the same
 * number. At end of document the issue-wide news item list goes to the owning issue, and getPages
 * then yields the pages.
 */
package com.fenlavik.salzburgerwoche.xml;

import android.util.Log;

import com.selvivex.epaper.model.Advertisement;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;
import com.selvivex.epaper.model.NewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageHandler extends DefaultHandler {

	private static final String PDF_LINK = "pdf_link";
	private static final String ID = "id";
	private static final String NR = "nr";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";

	/**
	 * Overlay attribute names, passed to Block.setPolygon as x, y, width and height.
	 */
	private static final String h = "h";
	private static final String w = "w";
	private static final String x = "x";
	private static final String y = "y";

	private static final String PAGE = "page";
	private static final String OVERLAY = "overlay";
	private static final String ADVERTISEMENT = "advertisement";

	/**
	 * Latest page element; an overlay that comes before any page fails with a
	 * NullPointerException.
	 */
	private IPage currentPage;
	private Vector<IPage> pages = new Vector<IPage>();
	/**
	 * Distinct news items so far; it is both the next sort index and the next insert position.
	 */
	private int newsItemCount = 0;
	private List<NewsItem> newsItems = new ArrayList<NewsItem>();
	/**
	 * A repeated nr replaces the earlier entry, so an advertisement for that number goes to the
	 * later page.
	 */
	private HashMap<String, PageImpl> pageByNumber = new HashMap<String, PageImpl>();
	private ISubIssue subIssue;
	private IssueImpl issue;
	private int pageIndexCount;

	public PageHandler(SubIssueImpl si) {
		this.subIssue = si;
		this.issue = (IssueImpl) si.getOwner();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		newsItemCount = 0;
		pageIndexCount = 0;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		issue.setNewsItems(newsItems);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equals(PAGE)) {
			PageImpl page = new PageImpl(subIssue);
			String no = attributes.getValue(NR);
			// A page without nr aborts the whole parse; Helper.parse catches the exception and
			// returns false.
			if (no == null) {
				String last = currentPage == null ? null : currentPage.getNumber();
				Log.w("SalzburgerWoche", "no number for image set. last number was: "+last);
				throw new RuntimeException("no number for image set. last number was: "+last);
			}
			page.setNumber(no);
			
			page.setSortIndex(pageIndexCount);
			pageIndexCount++;
			
			page.setImage(attributes.getValue(PDF_LINK));
			String tempHeight = "";
			// A missing or unparseable height is logged and leaves height at 0; Float.parseFloat
			// throws on a null attribute.
			try {
				tempHeight = attributes.getValue(HEIGHT);
				page.setHeight(Float.parseFloat(tempHeight));
			} catch (Exception e) {
				Log.w("SalzburgerWoche", "height in page info unparseable: "+tempHeight, e);
			}

			String tempWidth = "";
			try {
				tempWidth = attributes.getValue(WIDTH);
				page.setWidth(Float.parseFloat(tempWidth));
			} catch (Exception e) {
				Log.w("SalzburgerWoche", "height in page info unparseable:"+tempWidth, e);
			}
			
			currentPage = page;
			pages.add(page);
			pageByNumber.put(page.getNumber(), page);
			
		} else if (localName.equals(OVERLAY)) {
			Block block = new Block(currentPage);

			String id = attributes.getValue(ID);
			String tempX = attributes.getValue(x);
			String tempY = attributes.getValue(y);
			String tempWidth = attributes.getValue(w);
			String tempHeight = attributes.getValue(h);

			// Missing or unparseable box values are not caught here and end the parse.
			block.setPolygon(tempX, tempY, tempWidth, tempHeight);
			block.setType(Block.ADVANCED);

			NewsItem news = new NewsItem(currentPage);
			news.setUniqueId(id);
			news.setHtmlFilename("html/" + id);
			this.addNewsItem(news);
			
			block.setAssignedNewsItem(news);
			currentPage.getBlocks().add(block);
			
		} else if (localName.equals(ADVERTISEMENT)){
			Advertisement ad = new Advertisement();
			ad.pageNr = attributes.getValue(Advertisement.PAGE_NR);
			ad.pdfLandscape = attributes.getValue(Advertisement.PDF_LANDSCAPE);
			ad.pdfPortrait = attributes.getValue(Advertisement.PDF_PORTRAIT); 
			ad.url = attributes.getValue(Advertisement.URL);
			
			// The advertisement's page must appear earlier in the document, and pageNr is matched
			// as a string against nr. An advertisement for no such page is skipped.
			PageImpl page = pageByNumber.get(ad.pageNr);
			if (page != null) {
				page.setAd(ad);
			}
		}
	}

	/**
	 * Equality is by uniqueId only, and the sort index is set before the check. For overlay ids a,
	 * b, a the list holds a at 0 and b at 1, while the second a gets sort index 2, stays out of
	 * the list, yet remains its block's assigned item.
	 */
	private void addNewsItem(NewsItem news) {
		news.setSortIndex(newsItemCount);
		if (!newsItems.contains(news)) {
			newsItems.add(newsItemCount, news);
			newsItemCount++;
		}
	}

	public Vector<IPage> getPages() {
		return this.pages;
	}

}
