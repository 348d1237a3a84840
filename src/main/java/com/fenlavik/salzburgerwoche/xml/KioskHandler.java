/*
 * SAX handler that builds a KioskImpl from an emagazine XML feed. startDocument creates the kiosk.
 * Every opening tag resets the text buffer, an emagazine start creates a MagazineImpl, and child
 * end tags copy trimmed text into it. The emagazine end tag adds the magazine and clears the
 * reference. getKiosk returns null until a document has been parsed.
 */
package com.fenlavik.salzburgerwoche.xml;

import com.selvivex.epaper.model.Kiosk;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KioskHandler extends DefaultHandler {

	private static final String EMAGAZINE = "emagazine";
	private static final String TITLE = "title";
	private static final String CATEGORY = "category";
	private static final String DATE = "date";
	private static final String IMG = "img";
	private static final String IMG_SMALL = "img-small";
	private static final String EPAPER_FEED_URL = "epaper_feed_url";
	private MagazineImpl curMagazine;
	private StringBuilder curText;
	/**
	 * Replaced by a new kiosk on each startDocument, so a handler reused for a second parse drops
	 * the first result.
	 */
	KioskImpl kiosk;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		curText.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		kiosk = new KioskImpl();
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		curText = new StringBuilder();
		// Matches on localName, so the parser must report local names, which SAX does when
		// namespace processing is on.
		if(localName.equals(EMAGAZINE)){
			curMagazine = new MagazineImpl();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equals(EMAGAZINE)){
			kiosk.addMagazine(curMagazine);
			// Cleared after adding, so a child tag outside an emagazine element fails with a null
			// reference instead of changing the last magazine.
			curMagazine = null;
		}
		else if(localName.equals(TITLE)){
			curMagazine.setTitle( curText.toString().trim());
		}
		else if(localName.equals(CATEGORY)){
			curMagazine.setCategory( curText.toString().trim());
		}
		else if(localName.equals(DATE)){
			// A date element becomes the magazine's latest-issue value, kept as plain text.
			curMagazine.setLatest( curText.toString().trim());
		}
		else if(localName.equals(IMG)){
			curMagazine.setImage( curText.toString().trim());
		}
		else if(localName.equals(IMG_SMALL)){
			curMagazine.setSmallImage( curText.toString().trim());
		}
		else if(localName.equals(EPAPER_FEED_URL)){
			curMagazine.setFeedUrl( curText.toString().trim());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public Kiosk getKiosk() {
		return kiosk;
	}

}
