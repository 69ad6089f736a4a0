/*
 * Draws a translucent white frame 100 pixels thick around an uncovered center. Green lines run
 * along the frame's inner top and bottom edges, short green ticks run from the inner corners, and
 * one green line crosses at half the height. Both paints use alpha 88 out of 255.
 */
package nl.telvavo.android.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class OverlayRectangleView extends View {

	private final Paint paint;
	private final Paint linePaint;

	public OverlayRectangleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setARGB(88, 255, 255, 255);
		paint.setStyle(Paint.Style.FILL);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setARGB(88, 0, 255, 0);
		linePaint.setStyle(Paint.Style.FILL);
		// Stroke width sets the thickness for drawLine, which ignores the fill style.
		linePaint.setStrokeWidth(5);

		bringToFront();

	}

	@Override
	public void onDraw(Canvas canvas) {

		int left = this.getLeft();
		int right = this.getRight();
		int top = this.getTop();
		int bottom = this.getBottom();
		// Despite its name this is a y value, half the view's height, used for the crossing line
		// inset 200 pixels from each side.
		int horizontalCenter = this.getHeight() / 2;
		int THICKNESS = 100;

		canvas.drawRect(left, top, left + THICKNESS, bottom, paint);
		canvas.drawRect(right - THICKNESS, top, right, bottom, paint);

		canvas.drawRect(left + THICKNESS, top, right - THICKNESS, top
				+ THICKNESS, paint);
		canvas.drawRect(left + THICKNESS, bottom - THICKNESS, right
				- THICKNESS, bottom, paint);

		canvas.drawLine(left + 200, horizontalCenter, right - 200,
				horizontalCenter, linePaint);

		canvas.drawLine(left + THICKNESS, top + THICKNESS, right - THICKNESS,
				top + THICKNESS, linePaint);
		canvas.drawLine(left + THICKNESS, bottom - THICKNESS, right
				- THICKNESS, bottom - THICKNESS, linePaint);

		// Ticks span half a thickness: from top + 100 to top + 150, and from bottom - 150 to
		// bottom - 100.
		canvas.drawLine(left + THICKNESS, top + THICKNESS, left + THICKNESS,
				(float) (top + THICKNESS * 1.5), linePaint);
		canvas.drawLine(left + THICKNESS, (float) (bottom - THICKNESS * 1.5),
				left + THICKNESS, bottom - THICKNESS, linePaint);

		canvas.drawLine(right - THICKNESS, top + THICKNESS, right - THICKNESS,
				(float) (top + THICKNESS * 1.5), linePaint);
		canvas.drawLine(right - THICKNESS,
				(float) (bottom - THICKNESS * 1.5), right - THICKNESS, bottom
						- THICKNESS, linePaint);

		bringToFront();
	}
}
