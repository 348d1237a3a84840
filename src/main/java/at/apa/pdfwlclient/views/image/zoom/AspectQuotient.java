package at.apa.pdfwlclient.views.image.zoom;

import java.util.Observable;

/**
 * Ratio of the content's aspect to the view's aspect. It is 1 when both have the same
 * proportions, above 1 for content wider than the view and below 1 for taller content. It is
 * marked changed only when the value differs; callers call notifyObservers themselves.
 */
public class AspectQuotient extends Observable {

	private float mAspectQuotient;

	public float get() {
		return mAspectQuotient;
	}

	/**
	 * Example: a 1000x1500 page in a 480x800 view gives (1000/1500) / (480/800) = 1.11.
	 */
	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
			float contentHeight) {
		final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);

		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			setChanged();
		}
	}
}
