/*
 * Draws a ring as a faint full circle with a red arc on top; the arc starts at the top and sweeps
 * clockwise in proportion to progress out of 100. setProgress clamps to 0–100 and invalidates, so
 * onDraw repaints both arcs at the view's current size.
 */
package com.zalbeVio.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to progress out of 100.
 */
public class DonutProgress extends View {

    private static final int MAX = 100;
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 8 dp in pixels, for example 16 px at density 2.
        float strokeWidth = 8 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{unfinishedPaint, finishedPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }
        unfinishedPaint.setColor(Color.argb(128, 255, 255, 255));
        finishedPaint.setColor(Color.rgb(229, 57, 53));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting the oval by half its width keeps the
        // whole ring inside the view's bounds.
        float inset = finishedPaint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, 0, 360, false, unfinishedPaint);
        // Angle -90 is twelve o'clock; at progress 25 the sweep is 360 × 25 / 100 = 90 degrees,
        // ending at three o'clock.
        canvas.drawArc(ring, -90, 360f * progress / MAX, false, finishedPaint);
    }
}
