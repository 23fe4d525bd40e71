/*
 * Lays its children out as full-size pages in a row and moves between them by changing its own
 * scroll offset. Because onInterceptTouchEvent claims every gesture, onTouchEvent handles all of
 * them: it tells taps from drags with the touch slop, moves the scroll directly while dragging,
 * and on release hands the chosen page to snapToScreen. snapToScreen starts the Scroller, and
 * scrollStep advances it once per animation frame until it finishes, then pins the exact page
 * offset and reports the page. currentScreen is shared by the touch code, layout and scrollStep.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: every child is one screen as large as the switcher, laid out side by side.
 * It takes every touch itself. A tap (no move past the touch slop) goes to the listener's
 * onSingleTouchEvent as DOWN and UP, in the switcher's coordinates, which match the current
 * screen's coordinates. A drag scrolls the screens (onScrollingEvent) and on release snaps to a
 * screen, then reports it through onScreenSwitched.
 */
public class TunekastViewSwitcher extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onSingleTouchEvent(MotionEvent event);

		void onScrollingEvent(MotionEvent event);

		void onScreenSwitched(int newScreen);
	}

	private static final int SNAP_DURATION = 300;

	private OnScreenSwitchListener onScreenSwitchListener;
	private final Scroller scroller;
	private final int touchSlop;
	private int currentScreen;
	private float downX;
	private float lastX;
	private boolean scrolling;

	/**
	 * Reposts itself every frame while the Scroller still computes offsets. The final branch
	 * scrolls to currentScreen times the width rather than to the scroller's last value, so a
	 * width change during the animation still ends on a page edge.
	 */
	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else {
				scrollTo(currentScreen * getWidth(), 0);
				if (onScreenSwitchListener != null) {
					onScreenSwitchListener.onScreenSwitched(currentScreen);
				}
			}
		}
	};

	public TunekastViewSwitcher(Context context) {
		super(context);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Scrolls smoothly to the screen, then calls onScreenSwitched.
	 */
	public void doActionDownForSwipeAnimation(int screen) {
		snapToScreen(screen);
	}

	private void snapToScreen(int screen) {
		// With three children, a request for screen 5 becomes 2 and a request for -1 becomes 0.
		// With no children, getChildCount() - 1 is -1 and the clamp gives 0.
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		// Dropping the pending frame and stopping the old scroll first means only one scrollStep
		// chain runs, and the new scroll starts from where the view is now.
		removeCallbacks(scrollStep);
		scroller.forceFinished(true);
		// Example: width 1080, scrollX 1300 and target screen 1 give dx = 1080 - 1300 = -220,
		// covered in 300 ms.
		scroller.startScroll(getScrollX(), 0, currentScreen * getWidth() - getScrollX(), 0, SNAP_DURATION);
		postOnAnimation(scrollStep);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		// Width is forced to EXACTLY so every child is one full page wide, while the height keeps
		// the parent's mode.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans x from i*width to (i+1)*width; with width 1080 the third child spans
			// 2160 to 3240.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// The scroll is reset to the current page only when no snap is running, so a relayout in
		// the middle of an animation does not cut the snap short.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that stops a running snap is a drag, so its release snaps again.
			scrolling = !scroller.isFinished();
			removeCallbacks(scrollStep);
			scroller.forceFinished(true);
			downX = x;
			lastX = x;
			if (!scrolling && onScreenSwitchListener != null) {
				onScreenSwitchListener.onSingleTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling && Math.abs(x - downX) > touchSlop) {
				scrolling = true;
			}
			if (scrolling) {
				if (onScreenSwitchListener != null) {
					onScreenSwitchListener.onScrollingEvent(event);
				}
				int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
				// lastX - x is the finger's step since the last event, so moving the finger left
				// scrolls right. The result is held between 0 and the last page's offset, e.g. 0
				// to 2160 for three pages 1080 wide.
				int scrollX = Math.max(0, Math.min(getScrollX() + (int) (lastX - x), maxScroll));
				scrollTo(scrollX, 0);
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				// A drag past a quarter of the width moves one screen that way.
				int delta = getScrollX() - currentScreen * getWidth();
				int screen = currentScreen;
				if (delta > getWidth() / 4) {
					screen++;
				} else if (delta < -getWidth() / 4) {
					screen--;
				}
				snapToScreen(screen);
			} else if (event.getAction() == MotionEvent.ACTION_UP && onScreenSwitchListener != null) {
				onScreenSwitchListener.onSingleTouchEvent(event);
			}
			scrolling = false;
			break;
		default:
		}
		return true;
	}
}
