/*
 * A view built from code: every setting comes through a setter, and each setter requests a redraw.
 * onDraw works out the whole layout again on every frame from the padding and the current size,
 * with no measuring of its own.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

/**
 * Page dots: count square dots in one row, the current one drawn with the progress drawable and
 * the others with the dot drawable. Each dot is as high as the view's content; the row is placed
 * by the draw gravity.
 */
public class FramedProgressBar extends View {
	private Drawable progressDrawable;
	private Drawable dotDrawable;
	private int drawGravity = Gravity.CENTER;
	private int count;
	/**
	 * Index of the highlighted dot. A value outside 0 to count-1 highlights no dot.
	 */
	private int current;
	private int drawXPadding;
	private final Rect content = new Rect();
	private final Rect row = new Rect();

	public FramedProgressBar(Context context) {
		super(context);
	}

	/**
	 * The drawable of the current dot.
	 */
	public void setProgressDrawable(Drawable progressDrawable) {
		this.progressDrawable = progressDrawable;
		invalidate();
	}

	/**
	 * The drawable of the other dots.
	 */
	public void setDotDrawable(Drawable dotDrawable) {
		this.dotDrawable = dotDrawable;
		invalidate();
	}

	public void setDrawGravity(int drawGravity) {
		this.drawGravity = drawGravity;
		invalidate();
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}

	/**
	 * The gap between two dots, in pixels.
	 */
	public void setDrawXPadding(int drawXPadding) {
		this.drawXPadding = drawXPadding;
		invalidate();
	}

	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		content.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		int size = content.height();
		// Nothing is drawn when there are no dots or the content has no height.
		if (count <= 0 || size <= 0) {
			return;
		}
		// Example: 5 dots in a 20 px high content area with a 10 px gap give a row 5*20 + 4*10 =
		// 140 px wide.
		int rowWidth = count * size + (count - 1) * drawXPadding;
		// Gravity positions a rowWidth by size box inside content and writes its bounds into row.
		Gravity.apply(drawGravity, rowWidth, size, content, row);
		for (int i = 0; i < count; i++) {
			Drawable dot = (i == current) ? progressDrawable : dotDrawable;
			// A null drawable leaves an empty slot, but the other dots keep their positions.
			if (dot != null) {
				int left = row.left + i * (size + drawXPadding);
				dot.setBounds(left, row.top, left + size, row.top + size);
				dot.draw(canvas);
			}
		}
	}
}
