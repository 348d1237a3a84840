package com.selvivex.epaper.model;

import java.io.Serializable;

/**
 * Link icon of a block: the icon type and the block corner it sits in (0 top left, 1 top right,
 * 2 bottom right, 3 bottom left). Serializable like the block holding it.
 */
public class Link implements Serializable {
	private static final long serialVersionUID = -4467720836025517160L;

	private String typ;
	private int corner;

	public Link(String typ, int corner) {
		this.typ = typ;
		this.corner = corner;
	}

	public String getTyp() {
		return typ;
	}

	public int getCorner() {
		return corner;
	}
}
