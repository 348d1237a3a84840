/*
 * Turns the server's availableRegions response into an AvailableRegionsData list of Region
 * objects, and builds the SOAP request for that response. startDocument empties the list. Each
 * return element opens a new Region, characters fills its name and shortcut, and the closing
 * return adds it. Elements are matched by local name, so namespace prefixes do not matter.
 */
package at.apa.pdfwlclient.data.handler;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.data.AvailableRegionsData;
import at.apa.pdfwlclient.data.Region;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AvailableRegionsHandler extends DefaultHandler {
	private AvailableRegionsData availableRegionsData;
	private String curElement;
	private Region curRegion;
	
	public AvailableRegionsHandler() {
		availableRegionsData = new AvailableRegionsData();
	}
	
	/**
	 * Only a closing return adds the current Region, so a return element with no name or shortcut
	 * still adds one.
	 */
	public void endElement(String uri, String localName, String qName) {
		curElement = "";
		if (localName.equals("return")){
			availableRegionsData.addRegion(curRegion);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		curElement = localName;

		if (localName.equals("return")){
			curRegion = new Region();
		}
	}

	/**
	 * Clearing here lets one handler parse several responses without keeping earlier regions.
	 */
	public void startDocument() {
		availableRegionsData.clearRegions();
	}

	public void characters(char[] ch, int start, int length) {
		String str = new String(ch, start, length);
		if (str.length() > 0){
			if (!str.equals("\n") && !str.equals(" ")){
				// SAX may split an element's text into several chunks, so name and shortcut are
				// appended, not set. A chunk that is exactly "\n" or " " is dropped. curElement
				// is cleared at each end tag, so text between tags goes to no field.
				if (curElement.equals("name")){
					curRegion.setName(curRegion.getName() + str);
				}else if (curElement.equals("shortcut")){
					curRegion.setShortcut(curRegion.getShortcut() + str);
				}
			}
		}
	}

	public AvailableRegionsData getAvailableRegionsData() {
		return availableRegionsData;
	}

	/**
	 * Places six Application values, in this order, as iss elements inside pdf:availableRegions in
	 * a SOAP 1.1 envelope; the values are concatenated as they are.
	 */
	public String createSoapBodyMessage() {
		String appKeyElement = "<iss:appKey>" + Application.getAppKey() + "</iss:appKey>\n";
		String networkTypeElement = "<iss:networkType>" + Application.getNetworkType() + "</iss:networkType>\n";
		String udidElement = "<iss:udid>" + Application.getAndroidId() + "</iss:udid>\n";
		String deviceTypeElement = "<iss:deviceType>" + Application.getDeviceType() + "</iss:deviceType>\n";
		String deviceLocaleElement = "<iss:deviceLocale>" + Application.getDeviceLocale() + "</iss:deviceLocale>\n";
		String clientVersionElement = "<iss:clientVersion>" + Application.getClientVersion() + "</iss:clientVersion>\n";
		
		return "<?xml version=\"1.0\"?>\n" 
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:pdf=\"http://pdfwlserver.apa.at\" xmlns:iss=\"http://issue.pdfwlserver.apa.at\">\n"
			+ "<soapenv:Header/>\n"
			+ "<soapenv:Body>\n"
			+ "<pdf:availableRegions>\n"
			+ appKeyElement + networkTypeElement + udidElement + deviceTypeElement + deviceLocaleElement + clientVersionElement 
			+ "</pdf:availableRegions>\n"
			+ "</soapenv:Body>\n"
			+ "</soapenv:Envelope>\n";
	}

}
