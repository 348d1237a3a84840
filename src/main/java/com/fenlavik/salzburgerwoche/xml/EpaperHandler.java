/*
 * SAX handler that turns an epaper XML feed into a list of IssueImpl objects whose directories lie
 * under issuesDir. startDocument creates a fresh list. Each opening tag resets the text buffer, so
 * at a closing tag the buffer holds the text since the latest opening tag. An epaper start creates
 * a new issue, its child end tags copy the trimmed text into that issue, and the epaper end tag
 * appends it to the list.
 */
package com.fenlavik.salzburgerwoche.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpaperHandler extends DefaultHandler {
	private static final String KEY = "key";
	private static final String REGION = "region";
	private static final String IMG = "img";
	private static final String IMG_SMALL = "img-small";
	private static final String EPAPER = "epaper";
	private static final String DATE = "date";
	private static final String DOWNLOAD_PATH = "download-path";
	private static final String WEEKDAY = "weekday";
	/**
	 * Issue under construction. Child tags must lie inside an epaper element, because this is null
	 * before the first one.
	 */
	private IssueImpl curIssue;
	private StringBuilder curText;
	/**
	 * Null until parsing starts; read it through getIssues after parse returns.
	 */
	List<IssueImpl> issues;
	private File issuesDir;
	
	public EpaperHandler(File issuesDir) {
		this.issuesDir = issuesDir;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		curText.append(ch, start, length);
	}
	
	@Override
	public void startDocument() throws SAXException {
		issues = new ArrayList<IssueImpl>();
		super.startDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		curText = new StringBuilder();
		// Matches on localName, so the parser must report local names, which SAX does when
		// namespace processing is on.
		if (localName.equals(EPAPER)){
			curIssue = new IssueImpl(issuesDir);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals(EPAPER)){
			issues.add(curIssue);
		}else if (localName.equals(KEY)){
			// setKey also derives the issue date from the key's trailing yyyy-MM-dd; a later date
			// element overrides it through setDate.
			curIssue.setKey(trimmedCurText());
		}else if (localName.equals(REGION)){
			// An empty trimmed region is stored as is; IssueImpl only falls back to the
			// key-derived region when region is null.
			curIssue.setRegion(trimmedCurText());
		}else if (localName.equals(WEEKDAY)){
			curIssue.setWeekday(trimmedCurText());
		}else if (localName.equals(DATE)){
			curIssue.setDate(trimmedCurText());
		}else if (localName.equals(IMG)){
			curIssue.setImageUrl(trimmedCurText());
		}else if (localName.equals(IMG_SMALL)){
			curIssue.setSmallImageUrl(trimmedCurText());
		}else if (localName.equals(DOWNLOAD_PATH)){
			curIssue.setDownloadPath(trimmedCurText());
		}
	}
	
	/**
	 * Trims the whitespace around the element text, which includes the indentation between tags.
	 */
	private String trimmedCurText() {
		return curText.toString().trim();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	public List<IssueImpl> getIssues(){
		return issues;
	}
}
