package at.apa.pdfwlclient.data;

/**
 * Close button of a full screen ad: position and size in the ad's coordinates, and the url of its
 * image.
 */
public class FullScreenAdPageButton {
	private int x;
	private int y;
	private int width;
	private int height;
	private String url;

	public FullScreenAdPageButton(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
