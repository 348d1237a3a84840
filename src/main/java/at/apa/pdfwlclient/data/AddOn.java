/*
 * Holds one add-on's settings, such as type, file name, URL, byte size and offline flag, and
 * resolves its files against the directory of whichever block or news item owns it. getPictures
 * parses the add-on's file on demand as XML with a SAX handler, turning each item's title text and
 * enclosure url into a Picture whose path goes through pathOfFileInOwningIssue. For videos,
 * getLocalFile places a cache file under video_cache in the owner's directory, named from the URL,
 * and getVideo returns that file only if its length equals bytesOfAddOn, otherwise the URL.
 */
package at.apa.pdfwlclient.data;

import android.util.Log;

import at.apa.pdfwlclient.Application;
import at.apa.pdfwlclient.util.Utils;

import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.NewsItem;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class represents all data of an addon.
 * 
 */
public class AddOn implements Serializable
{
	private static final long	serialVersionUID	= -2377016345251950541L;

    public static final String SLIDESHOW = "slideshow";
	public static final String ADVANCED = "advanced";
	public static final String VIDEO = "video";
	public static final String LINK = "link";
	public static final String FSLINK = "fslink";
	public static final String WEBLINK = "weblink";

	private int					bytesOfAddOn;
	private String				doneFileName;
	private String				filename;
	private boolean				offline;
	private String				type;
	private String				url;
	private Vector<Picture> 	pictures = new Vector<Picture>();
	private Block				owningBlock;
	private NewsItem			owningNewsItem;

	/**
	 * Collects one Picture per item element: the title's text is gathered between its start and
	 * end tags, and the enclosure's url attribute gives the path.
	 */
	private final class AddonPictureHandler extends DefaultHandler
	{
		private StringBuffer			buffer;
		private Vector<Picture>			pictures = new Vector<Picture>();
		private String					path;
		private String					text;
		private String					curElement;

        private static final String kItemName = "item";
        private static final String kTitleName = "title";
        private static final String kEnclosureName = "enclosure";
        private static final String kUrlName = "url";

		@Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException
        {
			// localName is filled because getPictures turns on namespace awareness.
			curElement = localName;
            if (kTitleName.equals(localName))
            {
				buffer = new StringBuffer();
			}
			else if (kEnclosureName.equals(localName))
			{
				path = attributes.getValue(kUrlName);
			}
		}

		@Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException
        {
            if (kItemName.equals(localName))
            {
                pictures.add(new Picture(text,
                		pathOfFileInOwningIssue(path)));
            	// Reset after each item so a following item with no title or enclosure gets null
            	// instead of the previous values.
            	text = null;
            	path = null;
			}
			else if (kTitleName.equals(localName))
			{
				text = buffer.toString();
				buffer = null;
				// Cleared so no further text is appended once the title has ended.
				curElement = null;
        	}
		}

		@Override
        public void characters(char[] ch, int start, int length)
                throws SAXException
        {
			if (kTitleName.equals(curElement))
			{
				buffer.append(ch, start, length);
			}
		}

		public Vector<Picture> getPictures()
		{
			return pictures;
		}

	}

	public AddOn()
	{
	}

	public AddOn(NewsItem ni)
	{
		this.owningNewsItem = ni;
	}

	public AddOn(Block block)
	{
		this.owningBlock = block;
	}

	/**
	 * Creates an absolute (local) path to file in the owning issue, regardless
	 * of parent.
	 */
	public String pathOfFileInOwningIssue(String fileInIssue)
	{
		String ret = null;
		if (fileInIssue != null)
		{
			// A block owner is checked first, so it wins when both owners are set; with neither,
			// or with a null file name, the result is null.
			if (owningBlock != null)
			{
				ret = new File(owningBlock.getOwner().getDirectory(),
						fileInIssue).getAbsolutePath();
			}
			else if (owningNewsItem != null)
			{
				ret = new File(owningNewsItem.getOwner().getDirectory(),
						fileInIssue).getAbsolutePath();
			}
		}

		return ret;
	}

	/**
	 * Releases the references to the owning block and news item.
	 */
	public void releaseOwner()
	{
		owningBlock = null;
		owningNewsItem = null;
	}

	public Block getOwningBlock()
	{
		return owningBlock;
	}

	public void setOwningBlock(Block ow)
	{
		owningBlock = ow;
	}

	public NewsItem getOwningNewsItem()
	{
		return owningNewsItem;
	}

	public void setOwningNewsItem(NewsItem ow)
	{
		owningNewsItem = ow;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String t)
	{
		type = t;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String fn)
	{
		filename = fn;
	}

	public boolean isOffline()
	{
		return offline;
	}

	public void setOffline(boolean ol)
	{
		offline = ol;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String ur)
	{
		if (ur != null)
		{
			// Every {UDID} in the URL is replaced with Application.getAndroidId() when it is set,
			// so getUrl and the cache file name both use the replaced URL.
			url  = ur.replace("{UDID}", Application.getAndroidId());
		}
		else
		{
			url = null;
		}
	}

	public String getDoneFileName()
	{
		return doneFileName;
	}

	public void setDoneFileName(String ul)
	{
		doneFileName = ul;
	}

	public int getBytesOfAddOn()
	{
		return bytesOfAddOn;
	}

	public void setBytesOfAddOn(int bytes)
	{
		bytesOfAddOn = bytes;
	}

	public Vector<Picture> getPictures()
	{
	    // Parsing runs only while the list is null or empty, so an add-on whose file yields no
	    // items re-reads the file on every call.
	    if(pictures == null || pictures.isEmpty())
	    {
    		// Needs filename and an owner set: with either missing the path is null, and the File
    		// constructor throws outside the try below.
    		File rssXml = new File(pathOfFileInOwningIssue(filename));
    		if (!rssXml.exists())
    			return pictures;
    		
    		try
    		{
    			SAXParserFactory spf = SAXParserFactory.newInstance();
    			spf.setNamespaceAware(true);
    			SAXParser sp = spf.newSAXParser();
    			XMLReader xr = sp.getXMLReader();
    	
    			// Create a new ContentHandler and apply it to the XML-Reader
                AddonPictureHandler handler = new AddonPictureHandler();
    			xr.setContentHandler(handler);
    	
    			// parse the regarding xml document
    			xr.parse("file://" + rssXml.getAbsolutePath());
    			// Replaces the field only after a full parse; on an exception the earlier list
    			// stays and a warning is logged.
    			pictures = handler.getPictures();
    			
    		}
    		catch (Exception e)
    		{
    			Log.w("Loading picture details for gallery failed", e);
    		}
	    }
		return pictures;
	}

	/**
	 * Returns the local file for a video addon
	 */
	public File getLocalFile() throws Exception
	{
		// The video_cache folder in the owner's directory is created on first use.
		File videoCache = new File(pathOfFileInOwningIssue("video_cache"));
		if (!videoCache.exists())
		{
			videoCache.mkdirs();
		}

		File sha1file = new File(videoCache,
				Utils.getSha1Filename(url));

		return sha1file;
	}

	/**
	 * Returns the local file for a video addon or if not downloaded the url.
	 */
	public String getVideo() throws Exception
	{
		File sha1file = getLocalFile();
		// Example: with bytesOfAddOn 5000 a cached file of 5000 bytes returns its path, while a
		// file of 3000 bytes, or none, returns the URL.
		return
			sha1file.exists() && sha1file.length() == bytesOfAddOn
			? sha1file.getAbsolutePath()
			: url;

	}

	@Override
	public String toString()
	{
		return getType() + ":" + getFilename();
	}
}
