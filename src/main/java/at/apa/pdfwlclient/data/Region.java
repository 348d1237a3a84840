package at.apa.pdfwlclient.data;

import java.io.Serializable;

/**
 * One region offered by the server: its display name and its shortcut. Both start empty, since the
 * handler appends each text chunk to the current value.
 */
public class Region implements Serializable
{
	private static final long	serialVersionUID	= 5128830249766120938L;

	private String				name				= "";
	private String				shortcut			= "";

	public String getName()
	{
		return name;
	}

	public void setName(String n)
	{
		name = n;
	}

	public String getShortcut()
	{
		return shortcut;
	}

	public void setShortcut(String s)
	{
		shortcut = s;
	}
}
