package at.apa.pdfwlclient.data.handler;

import at.apa.pdfwlclient.data.FullScreenAdPage;
import at.apa.pdfwlclient.data.FullScreenAdPageButton;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Die Klasse wertet die Antwort des FullScreenMessage aus 
 * (gemäß Gerätetyp und Orientierung)
 */
public class FullScreenPageHandler extends DefaultHandler {
	private FullScreenAdPage page;
	
	StringBuffer buff = null;
	boolean buffering = false;
	boolean bufferingDevice = false;
	boolean bufferingOrientation = false;
	
	// die beiden Selektoren auf die gesucht werden soll. bei landscape, 
	// siehe unten
	private String deviceType;
	private String orientation;
	
	private FullScreenAdPageButton button;

	
	public FullScreenPageHandler(String deviceType, String orientation) {
		
		this.deviceType = deviceType;
		this.orientation = orientation;

	}

	/**
	 * A fresh page per document. Its url and button stay unset when no element matched.
	 */
	public void startDocument() throws SAXException {

		page = new FullScreenAdPage();
		
	}
	
	public void endDocument() throws SAXException {
		
	}
	
	/**
	 * There are three nested flags. bufferingDevice is set inside a fullscreenPage whose
	 * deviceType matches, bufferingOrientation inside the matching orientation element of that
	 * page, and buffering while url or closeImage text is collected.
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Wenn Orientation == portrait/landscape dann springe genau in den jeweiligen element rein. 
		// dort darf derzeit NUR portrait stehen, d.h. den BUTTON wird es immer nur @portrait geben

		
		// innerhalb von portrait/landscape
		if (localName.equals("url") && bufferingOrientation){
			buff = new StringBuffer("");
			buffering = true;
		} else if (localName.equals("closeImage") && bufferingOrientation) {
			// x, y, width and height must be integer strings. A missing or non-numeric value
			// throws NumberFormatException.
			int x = Integer.valueOf(atts.getValue("x"));
			int y = Integer.valueOf(atts.getValue("y"));
						
			int width = Integer.valueOf(atts.getValue("width"));
			int height = Integer.valueOf(atts.getValue("height"));
			
			button = new FullScreenAdPageButton(x, y, width, height);
			buff = new StringBuffer("");
			buffering = true;
						
		} 
		
		// bufferingDevice wird gesetzt, wenn der Gerätetyp passt
		else if (localName.equals("fullscreenPage")){
			
			// Every fullscreenPage needs a deviceType attribute. The match ignores case.
			if(atts.getValue("deviceType").equalsIgnoreCase(this.deviceType)){
				bufferingDevice = true;
			}		
			
		}
		// Nur drei Fälle sind möglich
		// a. Portrait ist die Hauptorientation und Landscape wird inherited
		// b. Portrait ist die Hauptorientation und Landscape wird extra getaggt
		// c. Portait ist die Haupt-/Nebenorientation
		else if (localName.equals("portrait") && bufferingDevice){
		
			// If landscape is requested and portrait has useForLandscape="YES", the orientation
			// switches to portrait for the rest of this handler's life. A later landscape element
			// is then ignored.
			if (localName.equals(this.orientation)){
				bufferingOrientation = true;
				
			} else if ("YES".equalsIgnoreCase(atts.getValue("useForLandscape"))){
					
				/**
				 * hier das landscape durch portrait ersetzen und aktiviere den
				 * buffering flag!
				 */
				this.orientation = "portrait";
				bufferingOrientation = true;
				
			} 
			
		} else if (localName.equals(this.orientation) && bufferingDevice){
			// derzeit darf im XML nur ein portrait für normale Orientation 
			// vorkommen. dies gilt natürlich auch für eine eventuelle Landscape
			// dann wäre das Orientation halt "landscape"
			
			bufferingOrientation = true;
			
		}

	}
	
	public void characters(char[] ch, int start, int length) {
		
		if (buffering) {
			buff.append(ch, start, length);
		} 
		
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// buff holds every chunk since the start tag. url and closeImage outside the matching
		// orientation are ignored.
		if (localName.equals("url") && bufferingOrientation){
			
			buffering = false;
			String content =  buff.toString();
			page.setUrl(content);
			
		} else if (localName.equals("closeImage") && bufferingOrientation){
			
			buffering = false;
			String content =  buff.toString();
			button.setUrl(content);
			page.setButton(button);
			
		} else if (localName.equals("fullscreenPage") && bufferingDevice){
			// stoppe die Bufferung, buffering Orientation MUSS schon passiert sein
			// ansonsten wäre die gesamte Response leer
			bufferingDevice = false;
		} else if (localName.equals("portrait") && bufferingDevice && bufferingOrientation){
			
			bufferingOrientation = false;
		
		} else if (localName.equals("landscape") && bufferingDevice && bufferingOrientation){
			
			bufferingOrientation = false;
		
		}
		
	}

	public FullScreenAdPage getPage() {
		return page;
	}

}
