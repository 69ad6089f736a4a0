/*
 * Each frame rotates the view being animated about its centre, and at the midpoint swaps which
 * view is visible, so the swap happens while the card is edge-on.
 */
package nl.telvavo.android.utilities;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over about its vertical axis: halfway the front view is hidden and the back view
 * shown. After reverse() it turns from the back to the front.
 */
public class FlipAnimation extends Animation {
	private Camera camera = new Camera();
	private View fromView, toView;
	private float centerX, centerY;
	private boolean forward = true;

	public FlipAnimation(View frontView, View backView) {
		fromView = frontView;
		toView = backView;
		setDuration(700);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void reverse() {
		forward = false;
		View view = toView;
		toView = fromView;
		fromView = view;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2;
		centerY = height / 2;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// At time 0.75 this gives 135 degrees, which the branch turns into -45, so the second half
		// turns from -90 back to 0 and the back face is not shown mirrored.
		float degrees = 180 * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			degrees -= 180;
			fromView.setVisibility(View.GONE);
			toView.setVisibility(View.VISIBLE);
		}
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(forward ? -degrees : degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the centre to the origin before the rotation and back after it makes the card
		// turn about its own middle.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
