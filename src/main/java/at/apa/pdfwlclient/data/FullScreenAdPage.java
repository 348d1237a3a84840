package at.apa.pdfwlclient.data;

/**
 * Full screen ad as chosen for one device type and orientation: the url of the page to show and
 * its close button.
 */
public class FullScreenAdPage {
	private String url;
	private FullScreenAdPageButton button;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public FullScreenAdPageButton getButton() {
		return button;
	}

	public void setButton(FullScreenAdPageButton button) {
		this.button = button;
	}
}
