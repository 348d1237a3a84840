package com.fenlavik.salzburgerwoche.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery that turns its children around the y axis and shrinks them by their distance from its
 * centre, so the selected cover faces the viewer and its neighbours lean back.
 */
public class CoverFlow extends Gallery {

	/** Turn of a child one child width away from the centre, in degrees. */
	private static final float MAX_ROTATION = 50f;

	private final Camera camera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	/**
	 * Offset 0 gives scale 1, each child width away from the centre halves it.
	 */
	public float getScale(float offset) {
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int width = child.getWidth();
		int height = child.getHeight();
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (width == 0) {
			return false;
		}
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		float offset = (child.getLeft() + width / 2f - centre) / width;
		float rotation = -Math.max(-1f, Math.min(1f, offset)) * MAX_ROTATION;
		float scale = getScale(offset);

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(rotation);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-width / 2f, -height / 2f);
		matrix.postScale(scale, scale);
		matrix.postTranslate(width / 2f, height / 2f);
		return true;
	}
}
