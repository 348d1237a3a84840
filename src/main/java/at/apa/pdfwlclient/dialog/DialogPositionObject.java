/*
 * Mutable holder that carries an IPage and its coordinate values in one object, so they can be
 * passed and changed together. Both constructors store their arguments unchanged; the shorter one
 * omits offsetRightPage, which then stays 0.0. Every field has a plain getter and setter, and
 * toString prints twelve of the numbers but not page or offsetRightPage.
 */
package at.apa.pdfwlclient.dialog;

import com.selvivex.epaper.model.IPage;

/**
 * Diese Klasse wirde für eine komfortable Übergabe der Koordinaten benötigt.
 */
public class DialogPositionObject {
	
	private IPage page;
	private double w1;
	private double w2;
	private double h1;
	private double h2;
	private double zY;
	private double zX;
	//Breite und Höhe der Seite
	private double offsetX;
	private double offsetY;
	
	/**
	 * Unlike the other values, l and t are ints.
	 */
	private int l;
	private int t;
	
	/**
	 * Set only by the longer constructor or by setOffsetRightPage; otherwise it is 0.0.
	 */
	private double offsetRightPage;
	
	//Absolute X-Werte der Seite
	private double absolutePosX;
	//Absolute Y-Werte der Seite
	private double absolutePosY;

	/**
	 * The argument order differs from the field order: zY comes before zX, then offsetX, offsetY,
	 * l and t, and finally or, which goes to offsetRightPage. A swapped pair still compiles, since
	 * both values are doubles.
	 */
	public DialogPositionObject(IPage page, double absolutePosX, double absolutePosY, double w1, double w2, double h1, double h2, double zY, double zX, double offsetX, double offsetY, int l, int t, double or) {
		this.page = page;
		this.absolutePosX = absolutePosX;
		this.absolutePosY = absolutePosY;
		this.w1 = w1;
		this.w2 = w2;
		this.h1 = h1;
		this.h2 = h2;
		this.zY = zY;
		this.zX = zX;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.l = l;
		this.t = t;
		this.offsetRightPage = or;
		
	}
	
	/**
	 * Same as the longer constructor without the last argument.
	 */
	public DialogPositionObject(IPage page, double absolutePosX, double absolutePosY, double w1, double w2, double h1, double h2, double zY, double zX, double offsetX, double offsetY, int l, int t) {
		this.page = page;
		this.absolutePosX = absolutePosX;
		this.absolutePosY = absolutePosY;
		this.w1 = w1;
		this.w2 = w2;
		this.h1 = h1;
		this.h2 = h2;
		this.zY = zY;
		this.zX = zX;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.l = l;
		this.t = t;
		
		
	}

	public IPage getPage() {
		return page;
	}

	public void setPage(IPage page) {
		this.page = page;
	}
	
	public double getAbsolutePosX() {
		return absolutePosX;
	}

	public void setAbsolutePosX(double absolutePosX) {
		this.absolutePosX = absolutePosX;
	}

	public double getAbsolutePosY() {
		return absolutePosY;
	}

	public void setAbsolutePosY(double absolutePosY) {
		this.absolutePosY = absolutePosY;
	}

	public double getW1() {
		return w1;
	}

	public void setW1(double w1) {
		this.w1 = w1;
	}

	public double getW2() {
		return w2;
	}

	public void setW2(double w2) {
		this.w2 = w2;
	}

	public double getH1() {
		return h1;
	}

	public void setH1(double h1) {
		this.h1 = h1;
	}

	public double getH2() {
		return h2;
	}

	public void setH2(double h2) {
		this.h2 = h2;
	}

	/**
	 * The accessor names keep the lower-case z of the field, as in getzY and setzY.
	 */
	public double getzY() {
		return zY;
	}

	public void setzY(double zY) {
		this.zY = zY;
	}

	public double getzX() {
		return zX;
	}

	public void setzX(double zX) {
		this.zX = zX;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}

	public int getL() {
		return l;
	}

	public void setL(int l) {
		this.l = l;
	}

	public int getT() {
		return t;
	}

	public void setT(int t) {
		this.t = t;
	}

	public void setOffsetRightPage(double offsetRightPage) {
		this.offsetRightPage = offsetRightPage;
	}
	
	public double getOffsetRightPage() {
		return offsetRightPage;
	}

	
	/**
	 * Joins the values as name: value pairs separated by |, in a different order from the
	 * constructor.
	 */
	public String toString(){
		return  "absolutePosX: "+absolutePosX+"|"+
				"absolutePosY: "+absolutePosY+"|"+
				"offsetX: "+offsetX+"|"+
				"offsetY: "+offsetY+"|"+
				"h1: "+h1+"|"+
				"h2: "+h2+"|"+
				"l: "+l+"|"+
				"t: "+t+"|"+
				"w1: "+w1+"|"+
				"w2: "+w2+"|"+
				"zX: "+zX+"|"+
				"zY: "+zY;
	}	
	
}
