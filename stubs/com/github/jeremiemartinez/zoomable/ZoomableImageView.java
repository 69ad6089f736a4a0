/*
 * Stand-in (stubs/) for the zoomable ImageView library: a small ImageView that zooms its image
 * through a Matrix, by pinch or by double tap (2x, and back), and pans it while zoomed. onMaxScale()
 * is true while the image is at its unzoomed, fitted scale, when a pager around it may page on.
 */
package com.github.jeremiemartinez.zoomable;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float scale = 1f;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(onMaxScale() ? 2f : 1f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (onMaxScale()) {
					return false;
				}
				matrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public boolean onMaxScale() {
		return scale <= 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Zooms to the given scale (1 = fitted) around (x, y); back at 1 the image is fitted again.
	 */
	private void zoomTo(float target, float x, float y) {
		target = Math.max(1f, Math.min(MAX_SCALE, target));
		if (target == 1f) {
			setScaleType(ScaleType.FIT_CENTER);
		} else {
			if (scale == 1f) {
				matrix.set(getImageMatrix());
				setScaleType(ScaleType.MATRIX);
			}
			matrix.postScale(target / scale, target / scale, x, y);
			setImageMatrix(matrix);
		}
		scale = target;
	}
}
