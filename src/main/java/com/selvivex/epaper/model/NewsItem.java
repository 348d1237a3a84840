/*
 * Article on a page identified by uniqueId: equals and hashCode use only that id, while compareTo
 * orders by sortIndex. Besides text fields and HTML file names, it gathers on demand the owning
 * page's blocks assigned to an item with the same id, and getTopLeftMostBlock picks among those
 * the block whose top-left corner is highest, then leftmost.
 */
package com.selvivex.epaper.model;

import android.graphics.Point;
import android.text.TextUtils;

import at.apa.pdfwlclient.data.AddOn;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

public class NewsItem implements Serializable, Comparable<NewsItem> {

	Vector<AddOn> addOns = new Vector<AddOn>();

	/**
	 * Cache filled by getBlocksOfNewsItem; empty means not yet collected.
	 */
	private Vector<Block> blocks = new Vector<Block>();

	private IPage owner;

	private String title;

	private String lead;

	private String content;

	private String chapter;

	private boolean inTOC;

	private String uniqueId;

	private String htmlFilename;

	private String sidebarHtmlFilename;
	private static final long serialVersionUID = 1287913962281527298L;
	private int sortIndex;

	public NewsItem() {
	}

	public NewsItem(IPage page) {
		owner = page;
	}

	public String getLead() {
		return lead;
	}

	public void setLead(String lead) {
		this.lead = lead;
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public boolean isInTOC() {
		return inTOC;
	}

	public void setInTOC(boolean inTOC) {
		this.inTOC = inTOC;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Resolves a name against the owning page's directory; a null name gives null, and owner must
	 * be set.
	 */
	public String pathOfFileInOwningIssue(String file) {
		if (file == null) {
			return null;
		}
		File f = new File(this.owner.getDirectory(), file);
		return f.getAbsolutePath();
	}

	public void releaseOwner() {
		this.owner = null;
		if (addOns != null) {
			for (AddOn a : addOns)
				a.releaseOwner();
		}
	}

	/**
	 * Collects the blocks of the owning page that are assigned to this news item.
	 * 
	 * @return Returns the blocks.
	 */
	public Vector<Block> getBlocksOfNewsItem() {
		// An empty vector marks the cache as unfilled, so an item with no matching blocks rescans
		// the page on every call, while a filled cache ignores blocks added later.
		if (blocks.size() == 0) {
			blocks = new Vector<Block>();

			for (Block b : owner.getBlocks()) {
				// Matching is by id, not identity, so blocks holding a different object with the
				// same id also count; TextUtils.equals treats two nulls as equal.
				if (b.getAssignedNewsItem() != null
						&& TextUtils.equals(b.getAssignedNewsItem().getUniqueId(), uniqueId)) {
					blocks.add(b);
				}
			}
		}

		return blocks;
	}

	/**
	 * Getter of the property <tt>owner</tt>
	 * 
	 * @return Returns the owner.
	 */
	public IPage getOwner() {
		return owner;
	}

	/**
	 * Setter of the property <tt>owner</tt>
	 * 
	 * @param owner
	 *            The owner to set.
	 */
	public void setOwner(IPage owner) {
		this.owner = owner;
	}

	/**
	 * Getter of the property <tt>addOns</tt>
	 * 
	 * @return Returns the addOns.
	 */
	public Vector<AddOn> getAddOns() {
		return addOns;
	}

	/**
	 * Setter of the property <tt>addOns</tt>
	 * 
	 * @param addOns
	 *            The addOns to set.
	 */
	public void setAddOns(Vector<AddOn> addOns) {
		this.addOns = addOns;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getHtmlFilename() {
		return htmlFilename;
	}

	public void setHtmlFilename(String htmlFilename) {
		this.htmlFilename = htmlFilename;
	}

	public String getSidebarHtmlFilename() {
		return sidebarHtmlFilename;
	}

	public void setSidebarHtmlFilename(String sidebarHtmlFilename) {
		this.sidebarHtmlFilename = sidebarHtmlFilename;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id hashes to 31; otherwise the result is 31 plus the id's hash.
		result = prime * result + ((uniqueId == null) ? 0 : uniqueId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NewsItem other = (NewsItem) obj;
		if (uniqueId == null) {
			if (other.uniqueId != null)
				return false;
		} else if (!uniqueId.equals(other.uniqueId))
			return false;
		return true;
	}

	@Override
	public int compareTo(NewsItem other) {
		// Equal ids give 0 whatever the sort indexes, and different ids with the same sort index
		// also give 0; sort indexes 3 and 5 give a negative result.
		return this.equals(other) ? 0
				: (Integer.valueOf(sortIndex).compareTo(Integer
						.valueOf(other.sortIndex)));
	}

	public int getSortIndex() {
		return this.sortIndex;
	}

	public Block getTopLeftMostBlock() {
		Vector<Block> blocks = this.getBlocksOfNewsItem();
		Block result = null;
		// Starting at MAX_VALUE lets any real corner replace these.
		int x = Integer.MAX_VALUE;
		int y = Integer.MAX_VALUE;
		
		for (Block b : blocks) {
			Point top = b.getTopLeftPosition();
			
			// The tie check runs before the smaller-y check: corners (50,10), (20,10), (5,30) end
			// at (20,10), since the tie picks the smaller x and 30 is not above 10.
			if (top.y == y && top.x < x) {
				x = top.x;
				y = top.y;
			}
			
			if (top.y < y) {
				x = top.x;
				y = top.y;
			}
		}
		
		// The second pass returns the first block at that exact corner, or null when there are no
		// blocks.
		for (Block b : blocks) {
			if (b.getTopLeftPosition().equals(x, y)) {
				result = b;
				break;
			}
		}
		
		return result;
	}
}
