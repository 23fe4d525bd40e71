/*
 * Drives an android ViewSwitcher as a pager over a BaseViewSwitcherFactory. initilize builds the
 * two frames, puts page 0 in the current one and installs the touch handler. onSwitcherTouch tells
 * taps from swipes by comparing horizontal travel with the system touch slop. showPage builds the
 * target page into the off-screen frame, animates to it, and records it in the factory and the
 * optional indicator. fade times the follow-up work by the animation's duration on the handler.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.FramedProgressBar;
import com.mirabex.tunekast3.utils.HandlerWrapper;

/**
 * Shows the pages of a BaseViewSwitcherFactory in an android ViewSwitcher. The switcher holds two
 * frames: the page on screen and the frame the next page is built into. A horizontal swipe slides
 * to the next or previous page, which the factory creates at that moment; a tap goes to
 * factory.checkClick. initilize and clean fade the whole content in and out.
 */
public class ViewSwitchController {
	private Context context;
	private ViewSwitcher viewSwitcher;
	private HandlerWrapper handlerWrapper;
	private FramedProgressBar pageIndicator;
	private BaseViewSwitcherFactory factory;
	private boolean cyclic;
	private int touchSlop;
	/**
	 * X position of the last ACTION_DOWN, compared with the ACTION_UP position to measure the
	 * gesture.
	 */
	private float downX;

	/**
	 * @param pageIndicator dots showing the current page, or null
	 * @param cyclic true to swipe from the last page to the first and back
	 */
	public ViewSwitchController(Context context, ViewSwitcher viewSwitcher, HandlerWrapper handlerWrapper,
			FramedProgressBar pageIndicator, BaseViewSwitcherFactory factory, boolean cyclic) {
		this.context = context;
		this.viewSwitcher = viewSwitcher;
		this.handlerWrapper = handlerWrapper;
		this.pageIndicator = pageIndicator;
		this.factory = factory;
		this.cyclic = cyclic;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void initilize() {
		initilize(null);
	}

	/**
	 * Puts page 0 on screen and fades it in. afterFadeIn runs when the fade has finished.
	 */
	public void initilize(final Runnable afterFadeIn) {
		viewSwitcher.removeAllViews();
		// The animations are cleared so page 0 appears without a slide; showPage sets them again
		// for each swipe.
		viewSwitcher.setInAnimation(null);
		viewSwitcher.setOutAnimation(null);
		for (int i = 0; i < 2; i++) {
			viewSwitcher.addView(new FrameLayout(context), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The factory's page number is reset before building, so a controller that is initialized
		// again starts from page 0.
		factory.setCurrentPageNumber(0);
		putPage((FrameLayout) viewSwitcher.getCurrentView(), 0);
		if (pageIndicator != null) {
			pageIndicator.setCount(factory.getPageQuantity());
			pageIndicator.setCurrent(0);
		}
		viewSwitcher.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onSwitcherTouch(event);
			}
		});
		fade(R.anim.long_fade_in, afterFadeIn);
	}

	/**
	 * Fades the content out, then removes it and runs afterFadeOut.
	 */
	public void clean(final Runnable afterFadeOut) {
		// The touch handler is removed first, so swipes during the fade-out cannot switch pages.
		viewSwitcher.setOnTouchListener(null);
		fade(R.anim.long_fade_out, new Runnable() {
			@Override
			public void run() {
				viewSwitcher.removeAllViews();
				viewSwitcher.clearAnimation();
				if (afterFadeOut != null) {
					afterFadeOut.run();
				}
			}
		});
	}

	private void fade(int animationId, final Runnable afterFade) {
		Animation animation = AnimationUtils.loadAnimation(context, animationId);
		viewSwitcher.startAnimation(animation);
		// The follow-up is timed by the handler, so it runs even when the switcher is not drawn.
		handlerWrapper.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (afterFade != null) {
					afterFade.run();
				}
			}
		}, animation.getDuration());
	}

	private void putPage(FrameLayout frame, int index) {
		frame.removeAllViews();
		frame.addView(factory.createPage(index), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private boolean onSwitcherTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			// Movement within the touch slop counts as a tap: with a slop of 16 px, a finger
			// lifted 10 px away still counts as a tap.
			if (Math.abs(dx) <= touchSlop) {
				factory.checkClick(event);
			} else {
				// A swipe to the left brings the next page, a swipe to the right the previous one.
				showPage(dx < 0);
			}
			break;
		default:
		}
		// Returning true for every event, ACTION_DOWN included, is what keeps the later ACTION_UP
		// coming to this listener.
		return true;
	}

	private void showPage(boolean next) {
		int quantity = factory.getPageQuantity();
		int page = factory.getCurrentPageNumber() + (next ? 1 : -1);
		if (cyclic && quantity > 0) {
			// Wraps around: with 3 pages, next from page 2 gives (3 + 3) % 3 = 0, and previous
			// from page 0 gives (-1 + 3) % 3 = 2.
			page = (page + quantity) % quantity;
		}
		// Rejects moves past either end when there is no wrapping, and also the single cyclic
		// page, where (0 + 1) % 1 = 0 would only repeat the current page.
		if (page < 0 || page >= quantity || page == factory.getCurrentPageNumber()) {
			return;
		}
		// The target page is built into the frame that is off screen, so the visible page stays
		// intact until showNext slides the two frames.
		putPage((FrameLayout) viewSwitcher.getNextView(), page);
		viewSwitcher.setInAnimation(context, next ? R.anim.slide_left_in : R.anim.slide_right_in);
		viewSwitcher.setOutAnimation(context, next ? R.anim.slide_left_out : R.anim.slide_right_out);
		viewSwitcher.showNext();
		factory.setCurrentPageNumber(page);
		if (pageIndicator != null) {
			pageIndicator.setCurrent(page);
		}
	}
}
