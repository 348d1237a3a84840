/*
 * Clickable area of a page stored as a four-corner Polygon, with a type string, an optional link,
 * add-ons and an assigned news item. Hit tests and the corner and height queries all go through
 * the polygon, so setPolygon must run before any of them.
 */
package com.selvivex.epaper.model;

import android.graphics.Point;

import at.apa.pdfwlclient.data.AddOn;
import at.apa.pdfwlclient.data.Polygon;

import java.io.Serializable;
import java.util.Vector;

public class Block implements Serializable {
	private static final long serialVersionUID = 8841611460631909339L;

	public static final String TEXT = "TEXT";
	public static final String TITLE = "TITLE";
	public static final String IMAGE = "IMAGE";
	public static final String VIDEO = "VIDEO";
	public static final String LINK = "LINK";
	public static final String AD = "AD";
	public static final String ADVANCED = "ADVANCED";
	public static final String WEBLINK = "WEBLINK";
	public static final String FSLINK = "FSLINK";

	private Link link;

	private Vector<AddOn> addOns = new Vector<AddOn>();

	private Polygon polygon;

	private IPage owner;

	private String type;
	private NewsItem assignedNewsItem;

	/**
	 * Stays null until setFirstBlock is called, and isFirstBlock returns it as is, null included.
	 */
	private Boolean firstBlock;



	public Block() {
	}

	public Block(IPage page) {
		owner = page;
	}

	public Link getLink() {
		return link;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	/**
	 * Clears the page back-reference and lets each add-on release its own owner.
	 */
	public void releaseOwner() {
		this.owner = null;
		if (addOns != null) {
			for (AddOn a : addOns) {
				a.releaseOwner();
			}
		}
	}

	/**
	 * Corners go top-left, top-right, bottom-right, bottom-left: x=10, y=20, w=30, h=40 gives
	 * (10,20), (40,20), (40,60), (10,60).
	 */
	public void setPolygon(int x, int y, int w, int h) {
		int pointCount = 4;
		int[] xArray = new int[pointCount];
		int[] yArray = new int[pointCount];

		xArray[0] = x;
		yArray[0] = y;

		xArray[1] = x+w;
		yArray[1] = y;

		xArray[2] = x+w;
		yArray[2] = y+h;

		xArray[3] = x;
		yArray[3] = y+h;

		polygon = new Polygon(xArray, yArray, pointCount);
	}
	
	public void setPolygon(String xS, String yS, String wS, String hS) {
		// Values are parsed as floats and rounded, so "12.5" becomes 13 and "12.4" becomes 12; a
		// null or non-numeric string throws.
		int x = Math.round(Float.parseFloat(xS));
		int y = Math.round(Float.parseFloat(yS));
		int w = Math.round(Float.parseFloat(wS));
		int h = Math.round(Float.parseFloat(hS));

		setPolygon(x, y, w, h);
	}

	public boolean pointInPosition(Point point) {
		return polygon.contains(point.x, point.y);
	}

	public Point getTopLeftPosition() {
		return polygon.getTopLeft();
	}

	public Point getBottomRightPosition() {
		return polygon.getBottomRight();
	}

	public int getHeight() {
		return polygon.getHeight();
	}

	public IPage getOwner() {
		return owner;
	}

	public void setOwner(IPage owner) {
		this.owner = owner;
	}

	public Vector<AddOn> getAddOns() {
		return addOns;
	}

	public void setAddOns(Vector<AddOn> addOns) {
		this.addOns = addOns;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public NewsItem getAssignedNewsItem() {
		return assignedNewsItem;
	}

	public void setAssignedNewsItem(NewsItem assignedNewsItem) {
		this.assignedNewsItem = assignedNewsItem;
	}

	public void setFirstBlock(Boolean firstBlock) {
		this.firstBlock = firstBlock;
	}

	public Boolean isFirstBlock() {
		return firstBlock;
	}
}
