/*
 * Draws a light grey full ring with a red arc over it. The arc starts at the top (−90°) and sweeps
 * clockwise by as many degrees as the progress count. incrementProgress is the only writer of the
 * count. Because the count is volatile, onDraw on the UI thread reads the latest value, and
 * postInvalidate schedules that redraw from any thread.
 */
package com.obrodor.lifelineEDU.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle that fills clockwise, one degree per incrementProgress() call (360 in all). The
 * countdown screens call it from a worker thread, so it redraws with postInvalidate.
 */
public class ProgressWheel extends View {

    private volatile int progress = 0;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.RED);
    }

    public void incrementProgress() {
        // Calls past 360 leave the count at 360 but still request a redraw, so the arc stays a
        // full circle.
        if (progress < 360) {
            progress++;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the shorter side, so a 120×96 view gets an 8 px stroke. It is
        // recomputed on every draw, so size changes need no extra hook. The oval is inset by one
        // full stroke, so the stroke, which is centred on the oval's edge, stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
