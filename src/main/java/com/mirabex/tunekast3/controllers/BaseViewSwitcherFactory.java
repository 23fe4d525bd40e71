/*
 * Base for page sources: subclasses build each page on demand and react to taps, while
 * ViewSwitchController reads the page count and writes the current page number.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Builds the pages that a ViewSwitchController shows, one page per index from 0 to
 * pageQuantity - 1. The controller keeps the current page number up to date.
 */
public abstract class BaseViewSwitcherFactory {
	protected Context context;
	/**
	 * Protected so that subclasses can store the count in setPageQuantity; the controller treats
	 * it as the number of valid indexes.
	 */
	protected int pageQuantity;
	private int currentPageNumber;

	public abstract View createPage(int index);

	/**
	 * Called with a tap on the current page.
	 */
	public abstract void checkClick(MotionEvent event);

	public abstract void setPageQuantity(int pageQuantity);

	public int getPageQuantity() {
		return pageQuantity;
	}

	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}
}
