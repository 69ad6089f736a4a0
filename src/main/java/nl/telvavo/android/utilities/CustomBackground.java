/*
 * View that fills two shapes over a rounded-rectangle background. setColors gives the background
 * its color and attaches it, and gives mPaint the second color. onDraw rebuilds both paths from
 * the measured size on every pass and fills them with mPaint, after the background is drawn.
 */
package nl.telvavo.android.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.View;

public class CustomBackground extends View {


    private Paint mPaint;
    private int radius = 30;

    /**
     * Field initializers run in order, so radius is already 30 here; changing radius later moves
     * the path corners but not these background corners.
     */
    private RoundRectShape rect = new RoundRectShape(
            new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);

    ShapeDrawable bg = new ShapeDrawable(rect);

    public CustomBackground(Context c) {
        super(c);

        mPaint = new Paint();
    }

    public CustomBackground(Context c, AttributeSet a) {
        super(c, a);

        mPaint = new Paint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(DrawPath1(), mPaint);
        canvas.drawPath(DrawPath2(), mPaint);
        super.onDraw(canvas);
    }

    private Path DrawPath1() {

        Path p = new Path();

        // Slanted band: with width 200 the top runs from 130 to 150 and the bottom from 60 to 40.
        // Multiplying before dividing keeps integer precision, and the fill closes the open
        // contour.
        p.moveTo(getMeasuredWidth() * 65 / 100, 0);
        p.lineTo(getMeasuredWidth() * 3 / 4, 0);
        p.lineTo(getMeasuredWidth() * 3 / 10, getMeasuredHeight());
        p.lineTo(getMeasuredWidth() / 5, getMeasuredHeight());

        return p;
    }

    private Path DrawPath2() {

        Path p = new Path();

        p.moveTo(getMeasuredWidth() * 4 / 5, 0);
        // Its corners curve over radius pixels to follow the rounded background, and its left edge
        // slants from 80% of the width at the top to 35% at the bottom.
        p.lineTo(getMeasuredWidth() - radius, 0);
        p.quadTo(getMeasuredWidth(), 0, getMeasuredWidth(), radius);
        p.lineTo(getMeasuredWidth(), getMeasuredHeight() - radius);
        p.quadTo(getMeasuredWidth(), getMeasuredHeight(), getMeasuredWidth() - radius, getMeasuredHeight());
        p.lineTo(getMeasuredWidth() * 35 / 100, getMeasuredHeight());

        return p;
    }

    public void setColors(int shape, int filled) {

        mPaint.setColor(filled);
        bg.getPaint().setColor(shape);
        setBackgroundDrawable(bg);

        invalidate();
    }
}
