/*
 * Hosts child activities inside a FrameLayout through a LocalActivityManager, stacking each
 * child's decor view as a new layer. The back key closes the top child, letting it close itself
 * when it implements ResponsibleForClose, or otherwise defers to onExiting. Both pop methods
 * destroy the activity, remove its view and notify registered listeners. onCreate must run first,
 * since it sets the manager, container and listener set the other methods use.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

/**
 *         An extended activity supporting activity switching with user interface. Child activities are shown
 *         inside a wrapper view set through setContentView().
 */
public abstract class BaseExtendedActivity extends BaseActivityGroup {
	private LocalActivityManager activityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, so listeners can only be added after onCreate.
		popActivityListeners = new HashSet<PopActivityListener>();
		activityManager = getLocalActivityManager();
		setContentView(getExtendedActivityLayoutId());
		// Subclasses supply both ids; the container must be a FrameLayout or this cast fails.
		contentViewLayout = (FrameLayout) findViewById(getContentViewId());
		contentViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
	}

	private FrameLayout contentViewLayout;
	private FrameLayout.LayoutParams contentViewLayoutParams;

	// check if there are open activities in this extended activity
	protected boolean hasOpenedActivities() {
		// The container's child count serves as the stack depth.
		return contentViewLayout.getChildCount() > 0;
	}

	/**
	 * Returning false consumes the back key and keeps the activity open; true lets default back
	 * handling run.
	 */
	protected boolean onExiting() {
		// handle exit here
		return true;
	}

	// handle back button
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					if (hasOpenedActivities()) {
						// A child implementing ResponsibleForClose does its own closing; otherwise
						// the top view is popped here.
						if(activityManager.getCurrentActivity() instanceof ResponsibleForClose)
						{
							((ResponsibleForClose)activityManager.getCurrentActivity()).closeActivity();
						}
						else
							popActivity();
						return true;
					} else {
						if (!onExiting()) {
							return true;
						}
					}
					break;
				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Get the extended activity layout id (for inflation).
	 * 
	 * @return extended activity layout id
	 */
	protected abstract int getExtendedActivityLayoutId();

	/**
	 * Get the layout id for stacked activities.
	 * 
	 * @return id of the container view for stacked activities
	 */
	protected abstract int getContentViewId();

	/**
	 * Launch an activity with the id given.
	 * 
	 * @param activityId
	 *            activity id
	 * @param activityIntent
	 *            activity intent
	 */
	public void launchActivity(String activityId, Intent activityIntent) {
		 // FLAG_ACTIVITY_CLEAR_TOP replaces any flags the caller set on the intent.
		 activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = activityManager.startActivity(activityId, activityIntent);

		View view = window.getDecorView();

		// Each launch adds a new top layer filling the container.
		contentViewLayout.addView(view, contentViewLayoutParams);
	}

	/**
	 * Acts as a toggle: with children open it closes the child with this id if present, or does
	 * nothing; it launches only when no child is open.
	 */
	public void launchSingleActivity(String activityId, Intent activityIntent) {
		if (hasOpenedActivities()) {
			Activity activity = activityManager.getActivity(activityId);
			if(activity!=null)
			{
			
				if(activity instanceof ResponsibleForClose)
				{
					((ResponsibleForClose)activity).closeActivity();
				}
				else
					popActivityById(activityId);
			}
		} else
			launchActivity(activityId, activityIntent);

	}

	/**
	 * pop this top activity
	 */
	public void popActivity() {
		if (hasOpenedActivities()) {
			// The last child is the topmost view; it is assumed to belong to the manager's current
			// activity.
			View topView = contentViewLayout.getChildAt(contentViewLayout.getChildCount() - 1);
			String id = getCurrentActivityId();
			Activity currentActivity = activityManager.getCurrentActivity();
			activityManager.destroyActivity(id, true);
			contentViewLayout.removeView(topView);
			// Listeners receive the activity after it is destroyed.
			firePopActivityListeners(currentActivity);
		}
			

	}
	
	
	public void popActivityById(String activityId) {

		if (hasOpenedActivities()) {

			Activity activity = activityManager.getActivity(activityId);
			if(activity!=null)
			{
				activityManager.destroyActivity(activityId, true);
				// Removes that activity's own decor view, so it works even when the activity is
				// not on top.
				contentViewLayout.removeView(activity.getWindow().getDecorView());
				firePopActivityListeners(activity);
			}
		}
	}

	protected String getCurrentActivityId()
	{
		return activityManager.getCurrentId();
	}

	private Set<PopActivityListener> popActivityListeners;

	private void firePopActivityListeners(Activity currentActivity) {
		for (PopActivityListener listener : popActivityListeners) {
			if (listener != null) {
				listener.activityPopped(currentActivity);
			}
		}
	}

	public void addPopActivityListener(PopActivityListener listener) {
		popActivityListeners.add(listener);
	}

	public void removePopActivityListener(PopActivityListener listener) {
		popActivityListeners.remove(listener);
	}
	
	
	/**
	 * Posted so it runs after layout, when the big view's size is known; touches anywhere in its
	 * bounds are then forwarded to the small view.
	 */
	public static void expandTouchArea(final View bigView, final View smallView) {
	    bigView.post(new Runnable() {
	        @Override
	        public void run() {
	            Rect bounds = new Rect( 0, 0, bigView.getWidth(), bigView.getHeight());
	            bigView.setTouchDelegate( new TouchDelegate( bounds , smallView));
	        }
	    });
	}
	
}
