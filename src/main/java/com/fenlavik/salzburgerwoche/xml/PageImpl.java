/*
 * Page model filled by PageHandler that derives its local files from the owning sub-issue and
 * issue: the high-resolution image is page<nr>.jpg in the issue's high-resolution directory, and
 * the thumbnail is icon<nr>.jpg in the issue directory's jpg folder. The on-disk check behind
 * exists() runs once and is cached, and setComplete sets that cache to true without touching the
 * disk.
 */
package com.fenlavik.salzburgerwoche.xml;

import com.selvivex.epaper.model.Advertisement;
import com.selvivex.epaper.model.Block;
import com.selvivex.epaper.model.IPage;
import com.selvivex.epaper.model.ISubIssue;
import com.selvivex.epaper.model.NewsItem;

import java.io.File;
import java.util.Vector;

public class PageImpl implements IPage {
	private ISubIssue subIssue;
	private String number;
	private String image;
	File highResImage;
	private Boolean exists;
	private Vector<Block> blocks = new Vector<Block>();
	private Vector<NewsItem> newsitems = new Vector<NewsItem>();
	private float height;
	private float width;
	private int sortIndex;
	boolean isAdPage;
	Advertisement ad;
	
	/**
	 * Leaves subIssue null, so any method needing a directory throws NullPointerException.
	 */
	public PageImpl() {
	}

	public PageImpl(ISubIssue subIssue) {
		this.subIssue = subIssue;
	}

	public PageImpl(ISubIssue subIssue, String number) {
		this.subIssue = subIssue;
		this.number = number;
	}

	public String getSiteId() {
		return "";
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public boolean exists() {
		// Null means not yet checked; later calls return the first result even if the file
		// changes.
		if (exists == null) {
			exists = getHighResImage().exists();
		}
		return exists;
	}

	@Override
	public ISubIssue getOwner() {
		return subIssue;
	}

	@Override
	public Vector<Block> getBlocks() {
		return blocks;
	}

	@Override
	public String getChapter() {
		return "";
	}

	@Override
	public File getDirectory() {
		return subIssue.getDirectory();
	}

	@Override
	public File getHighResImage() {
		// Built once, so a number changed after the first call is not reflected.
		if (highResImage == null)
			highResImage = new File(getHighresDirectory(), getHighresFilename());
		return highResImage;
	}

	@Override
	public Vector<NewsItem> getNewsItems() {
		return newsitems;
	}

	@Override
	public File getThumbnail() {
		return new File(getThumbnailDirectory(), getThumbnailFilename());
	}

	private File getHighresDirectory() {
		File result = this.getOwner().getOwner().getHighresDirectory();
		// Because the directory is created here, getHighResImage and exists() can create folders.
		if (!result.exists()) {
			result.mkdirs();
		}
		return result;
	}

	private File getThumbnailDirectory() {
		return new File(this.getOwner().getOwner().getDirectory(), "jpg");
	}

	private String getHighresFilename() {
		// Number "12" gives "page12.jpg".
		return "page" + getNumber() + ".jpg";
	}

	private String getThumbnailFilename() {
		return "icon" + getNumber() + ".jpg";
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	@Override
	public void setComplete() {
		this.exists = true;
	}

	@Override
	public boolean isAdPage() {
		return isAdPage;
	}

	@Override
	public void setAdPage(boolean isAdPage) {
		this.isAdPage = isAdPage;
	}

	public void setAd(Advertisement ad) {
		this.ad = ad;
		// init uses this page's directory, so setAd needs the sub-issue set; it does not set
		// isAdPage, which stays separate.
		ad.init(this);
	}

	@Override
	public Advertisement getAd() {
		return ad;
	}
}
