package at.apa.pdfwlclient.data;

import java.io.Serializable;

/**
 * One picture of a slideshow add-on: its caption and the local path of the image file. Serializable
 * because the add-on holding it is put into bundles.
 */
public class Picture implements Serializable
{
	private static final long	serialVersionUID	= 3012497784511236707L;

	public String				text;
	public String				path;

	public Picture(String text, String path)
	{
		this.text = text;
		this.path = path;
	}
}
