/*
 * Draws a circular progress arc: a white stroked arc that starts at the top of the view and sweeps
 * clockwise in proportion to progress, over a maximum that defaults to 100. The arc's bounding
 * rectangle is inset from the view edges by one and a half stroke widths. It is recomputed on
 * every layout and whenever the stroke width changes. setProgress turns the value into a sweep
 * angle and requests a redraw, which onDraw renders with the shared Paint.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

public class CircleProgressView extends View {
    private float progress;
    private float maxValue;
    /**
     * Sweep in degrees, from 0 up to 360 for progress values within the maximum.
     */
    private float angle;
    private float strokeWidth;
    private Paint circlePaint;
    private RectF progressCircle;

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createCircle();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCircle();
    }

    public CircleProgressView(Context context) {
        super(context);
        createCircle();
    }

    public void setColor(int color) {
        circlePaint.setColor(color);
    }

    public void setStrokeWidthInPx(float stroke) {
        strokeWidth = stroke;
        circlePaint.setStrokeWidth(strokeWidth);
        // Example: a 4 px stroke gives a 6 px inset, so a 100 by 100 view draws inside (6, 6, 94,
        // 94), leaving room for the half of the stroke that Paint draws outside the path.
        float delta = 1.5f * strokeWidth;
        progressCircle.set(delta, delta, getWidth() - delta, getHeight() - delta);
    }

    private void createCircle() {
        maxValue = 100;
        progress = 0;
        angle = 0;
        strokeWidth = getResources().getDimension(R.dimen.player_download_circle_size);
        float delta = 1.5f * strokeWidth;
        // The view has no size during construction, so onLayout replaces these bounds with ones
        // taken from the real size.
        progressCircle = new RectF(delta, delta, getWidth() - delta, getHeight() - delta);
        // Create paint for circle
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Angle 270 is the top of the circle, because Canvas measures arcs clockwise from the 3
        // o'clock position; useCenter false draws only the rim, not a pie wedge.
        super.onDraw(canvas);
        // draw circle
        canvas.drawArc(progressCircle, 270, angle, false, circlePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float delta = 1.5f * strokeWidth;
        float width = right - left;
        float height = bottom - top;
        progressCircle.set(delta, delta, width - delta, height - delta);
        // The redraw request makes the arc appear in the new bounds without waiting for another
        // progress update.
        postInvalidate();
    }

    public void setProgress(float progress) {
        if (progress > maxValue) {
            this.progress = maxValue;
        } else {
            this.progress = progress;
        }
        // Example: progress 25 with maximum 100 gives a 90 degree sweep, a quarter circle from the
        // top round to the right side.
        this.angle = (360 * progress) / maxValue;
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * A new maximum does not recompute the current angle; it takes effect from the next
     * setProgress call.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
