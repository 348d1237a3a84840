/*
 * Keeps the list of regions and looks up a region's shortcut by its name, or its name by its
 * shortcut. Both lookups stop at the first match and return an empty string when nothing matches.
 */
package at.apa.pdfwlclient.data;

import java.io.Serializable;
import java.util.Vector;

public class AvailableRegionsData implements Serializable
{
	private static final long	serialVersionUID	= -8363445085129431651L;

	Vector<Region>				regions				= new Vector<Region>();

	public Vector<Region> getRegions()
	{
		return regions;
	}

	public String getRegionShortcut(String name)
	{
		String shortcut = "";

		for (Region rd : regions)
		{
			// equals is called on the argument, so name must not be null; the same holds for
			// shortcut below.
			if (name.equals(rd.getName()))
			{
				shortcut = rd.getShortcut();
				break;
			}
		}
		return shortcut;
	}

	public String getRegionName(String shortcut)
	{
		String name = "";

		for (Region r : regions)
		{
			if (shortcut.equals(r.getShortcut()))
			{
				name = r.getName();
				break;
			}
		}
		return name;
	}

	public void setRegions(Vector<Region> rs)
	{
		regions = rs;
	}

	public void addRegion(Region rd)
	{
		regions.add(rd);
	}

	public void clearRegions()
	{
		regions.clear();
	}
}
