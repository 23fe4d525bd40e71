/*
 * Builds and drives a bottom menu panel: a ViewFlipper that switches between a closed strip and an
 * open panel whose buttons sit on swipeable pages of nine. The open panel's height is derived from
 * its background image on a single worker thread, then laid out on the main thread, where the
 * pages are built and the menu is closed. Button images load on that worker through an MD5-keyed
 * disk cache; buttonsCounting holds the outstanding loads, and the button frame is attached only
 * when it reaches zero. An ad view overlays one cell, and a failed ad rebuilds the pages without
 * it. A timer closes an idle open menu, taps are broadcast as intents, and dispose releases the
 * views and listeners.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.optimization.SimpleHorizontalCompressionDrawable;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.mirabex.tunekast3.utils.AdMarvelFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.FramedProgressBar;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.TunekastViewSwitcher;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;

public class MenuController implements ClosableEntity {
	public final static String SCHEDULE_MENU_NAME = "Schedule"; 
	public final static String TWEETS_MENU_NAME = "Tweets";
	public final static String WEATHER_MENU_NAME = "Weather";
	public final static String PLAYLIST_MENU_NAME = "Playlist";
	public final static String FACEBOOK_MENU_NAME = "Facebook";
	public final static String TWITTER_MENU_NAME = "Twitter";
	public final static String MULTI_STATION_MENU_NAME = "Stations";
	public final static String PODCAST_MENU_NAME = "Podcasts";
	public final static String VIDEOS_MENU_NAME = "Videos";
	public final static String DOWNLOADS_MENU_NAME = "Downloads";
	public final static String ALARM_MENU_NAME = "Alarm";
	public final static String FB_MENU_NAME = "FB";
	public final static String MOSTPLAYED_MENU_NAME = "Most Played";
	public final static String CAR_MODE = "Car Mode";
	public final static String TEXT_STATION = "Text The Station";
	public final static String CALL_STATION = "call station";
	public final static String SMS_STATION = "sms station";
	public final static String DO_SHARE = "Share";

	public final static String EXIT = "Exit";

	public final static String EXTRAS_MENU_ITEM = "com.tunekast3.menuItemExtras";
	public final static String ACTION_MENU_ITEM_CLICKED = "com.tunekast3.menuItemClicked";

	private final static int THREAD_POOL_SIZE = 1;
	/**
	 * Static, so one lazily created single-thread pool is shared by every instance and outlives
	 * dispose; its tasks run one at a time in submission order.
	 */
	private static Executor executor;
	private final static Bitmap.Config GRAPHICS_FORMAT = Bitmap.Config.ARGB_8888;
	private final static Bitmap.Config BUTTONS_GRAPHICS_FORMAT = Bitmap.Config.ARGB_8888;
	/**
	 * Preference key that records that the swipe hint has been played; the constructor reads it
	 * into menuSwipeAnimationIsShown.
	 */
	private static final String SHARED_IS_MENU_SWIPE_SHOWN = "SHARED_IS_MENU_SWIPE_SHOWED";

	/**
	 * Set only by dispose and reported through isClosed.
	 */
	private boolean isClosed;

	// GUI
	private Activity context;
	private DisplayMetrics displayMetrics;
	private NavigationControl navigationControl;

	private ViewFlipper menuViewFlipper;
	private FrameLayout menuCloseFrame;
	private FrameLayout menuOpenFrame;
	private FrameLayout menuOpenButtonsFrame;
	private RelativeLayout adButtonFrame;
	private AdMarvelView adButtonView;
	private FramedProgressBar framedProgressBar;
	private ViewGroup parentView;

	private Timer openMenuTimer = null;

	/**
	 * Passed to changeButtonState: pressed selects the state_pressed image and unpressed selects
	 * the state_enabled one.
	 */
	private final static int BUTTON_PRESSED = 0;
	private final static int BUTTON_UNPRESSED = 1;

	public final static String OPEN_MENU = "Open menu";
	/**
	 * Values for menuState; changeMenuState shows flipper child 3 for OPEN and child 0 for CLOSE.
	 */
	public final static int OPEN = 0;
	public final static int CLOSE = 1;

	private int menuState;

	/**
	 * These three stay zero until the posted layout step in initializeUi derives them from the
	 * panel height. For example, a height of 300 gives a margin of 81, a bottom margin of 3, a row
	 * height of (300-81-3)/3 = 72, and adViewWidth is a third of the screen width.
	 */
	private int adViewWidth = 0;
	private int menuOpenLineHeight = 0;
	private int menuOpenButtonsMargin = 0;
	/**
	 * Outstanding image loads, two per menu item, one for the enabled image and one for the
	 * pressed image. It is volatile because the ad-failure thread polls it while the main thread
	 * decrements it.
	 */
	private volatile int buttonsCounting = 0;
	/**
	 * Milliseconds without interaction, advanced by the timer and reset to 0 by touches and state
	 * changes; at 10000 an open menu is closed.
	 */
	private volatile int openMenuTimerCount = 0;

	private TunekastViewSwitcher viewSwitcher;
	/**
	 * Chooses between getMenuItems and getMenuItemsWithoutAd in getActualMenuList; it is cleared
	 * when the ad fails and set again when one arrives.
	 */
	private boolean withAd = true; // indicates that an AdView have been received

	// list of opened menu buttons 
	// (the buttons are grouped by screen number)
	private List<List<View>> menuOpenButtons = new ArrayList<List<View>>();

	/**
	 * Main-looper poster through which worker and timer threads hand every view change to the UI
	 * thread.
	 */
	private HandlerWrapper handlerWrapper;

    /**
     * The constructor overwrites the initial true with the stored preference, which defaults to
     * false, so the hint plays on a first run.
     */
    private boolean menuSwipeAnimationIsShown = true;
    /**
     * The page the swipe hint is currently on; 0 means no hint is in progress, and the hint starts
     * at page 1.
     */
    private int currentSwipeAnimaedScreem = 0;

	/**
	 * These are filled by RoboGuice.injectMembers in the constructor, before any button is
	 * created.
	 */
	@Inject
	private ImageDecoder imageDecoder;

	@Inject
	private ImageLoader imageLoader;
	@Inject
	private AdMarvelFactory adMarvelFactory;

	/**
	 * The order matters: injection and the load count come first, initializeUi creates the two
	 * frames that initializeTouchListeners needs, and the inactivity timer starts last. The open
	 * panel is laid out later by posted work.
	 */
	public MenuController(Activity context, NavigationControl navigationControl, ViewGroup parentView) {
		this.context = context;
		this.navigationControl = navigationControl;
		this.parentView = parentView;
		RoboGuice.injectMembers(context, this);
		handlerWrapper = new HandlerWrapper(new Handler(Looper.getMainLooper()), this);
		initializeButtonsCounting();
		initializeUi();
		initializeTouchListeners();
		displayMetrics = context.getResources().getDisplayMetrics();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		menuSwipeAnimationIsShown = prefs.getBoolean(SHARED_IS_MENU_SWIPE_SHOWN, false);
		
		framedProgressBar = null;

		startOpenMenuTimer();
	}

	/**
	 * Flags the instance closed and disposes the handler wrapper first, then detaches animations,
	 * listeners, drawables and child views, and finally nulls every view and collaborator
	 * reference.
	 */
	public void dispose() {
		isClosed = true;
		handlerWrapper.dispoce();
		if (menuViewFlipper != null) {
			menuViewFlipper.setInAnimation(null);
			menuViewFlipper.setOutAnimation(null);
			menuViewFlipper.removeAllViews();
		}
		cancelOpenMenuTimer();

		if (viewSwitcher != null) {
			viewSwitcher.removeAllViews();
			viewSwitcher.setOnScreenSwitchListener(null);
		}

		if (menuOpenButtons != null) {
			for (List<View> menuOpenButtonsSubList : menuOpenButtons) {
				for (View button : menuOpenButtonsSubList) {	
					if(button instanceof ImageView) {
						((ImageView) button).setImageDrawable(null);
					}
					button.setOnTouchListener(null);
				}
				menuOpenButtonsSubList.clear();
			}
			menuOpenButtons.clear();
		}
		
		if(adButtonView != null) {
			adButtonView.setListener(null);
			adButtonView.removeAllViews();
			adButtonView = null;
		}
		
		if (menuOpenFrame != null) {	
			menuOpenFrame.removeAllViews();
			menuOpenFrame.setOnTouchListener(null);
			menuOpenFrame.setBackgroundDrawable(null);	
		}

		if(parentView != null) {
			parentView.removeAllViews();
		}

		if (menuOpenButtonsFrame != null) {
			menuOpenButtonsFrame.removeAllViews();
		}
		
		if (menuCloseFrame != null) {
			menuCloseFrame.setOnTouchListener(null);
			menuCloseFrame.setBackgroundDrawable(null);
		}
		
		if(framedProgressBar != null) {
			framedProgressBar.setProgressDrawable(null);
			framedProgressBar.setDotDrawable(null);
			framedProgressBar = null;
		}

		imageLoader = null;
		imageDecoder = null;
		parentView = null;

		menuViewFlipper = null;
		menuCloseFrame = null;
		menuOpenFrame = null;
		menuOpenButtonsFrame = null;
		adButtonFrame = null;
		context = null;
		navigationControl = null;
		openMenuTimer = null;
		displayMetrics = null;
		viewSwitcher = null;
		menuOpenButtons = null;

		System.gc();
	}

	public int getMenuState() {
		return menuState;
	}

	public void setMenuState(int menuState) {
		this.menuState = menuState;
	}

	/**
	 * Both counting and page building go through this list, so whether an ad slot is present
	 * depends on withAd at the moment of the call.
	 */
	private List<MenuItem> getActualMenuList() {
		return this.withAd ? navigationControl.getMenuItems() : navigationControl.getMenuItemsWithoutAd();
	}

	/**
	 * Two loads per item. For example, 7 items start the count at 14; "ad" and "empty" items
	 * remove both of their counts at once in finishAdButtonLoading.
	 */
	private void initializeButtonsCounting() {
		int count = getActualMenuList().size();
		buttonsCounting = 2 * count;
		LogFactory.get().i(MenuController.class, "buttonsCounting = " + buttonsCounting);
	}

	/**
	 * Inflates the flipper and adds it to the parent straight away. The open panel's size depends
	 * on the background's aspect ratio, so it is computed on the worker and applied through a
	 * main-thread post, which also builds the buttons and closes the menu.
	 */
	private void initializeUi() {
		LayoutInflater inflater = LayoutInflater.from(context);
		menuViewFlipper = (ViewFlipper) inflater.inflate(R.layout.menu, null);

		// add listener to manage visibility of ad button
		menuViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.close_menu));
		menuViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.open_menu));
		// Both animations hide the ad frame at start and end, because the frame lives in
		// parentView and would otherwise float over the moving menu.
		menuViewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(adButtonFrame != null) {
					adButtonFrame.setVisibility(View.GONE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(adButtonFrame != null) {
					adButtonFrame.setVisibility(View.GONE);
				}
			}
		});

		menuViewFlipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(adButtonFrame != null) {
					adButtonFrame.setVisibility(View.GONE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(adButtonFrame != null) {
					adButtonFrame.setVisibility(View.GONE);
				}
				// After the open or close animation, waits 300 ms and then shows the ad frame only
				// if the menu is open on the ad page. On that page it may also start the swipe
				// hint 500 ms later.
				handlerWrapper.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(adButtonFrame != null) {
							adButtonFrame.setVisibility(View.GONE);
						}

						// getAdButtonPage returns -1 when no ad slot was tagged, so this check
						// then fails and the frame stays hidden.
						if(getMenuState() == MenuController.OPEN && viewSwitcher.getCurrentScreen() == getAdButtonPage()) {
                            if(!menuSwipeAnimationIsShown) {
    							handlerWrapper.postDelayed(new Runnable() {

    								@Override
    								public void run() {
    									if(!menuSwipeAnimationIsShown) {
    										// The hint is played only when there is more than one
    										// page to swipe through.
    										if(viewSwitcher.getChildCount() >1) {
    											if(adButtonFrame != null) {
    												adButtonFrame.setVisibility(View.GONE);
    											}
        										// The preference is stored before the hint runs, so
        										// a later launch does not replay it, even though the
        										// in-memory flag stays false until the hint returns
        										// to page 0.
        										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        										prefs.edit().putBoolean(SHARED_IS_MENU_SWIPE_SHOWN, true).commit();

        										currentSwipeAnimaedScreem = 1;
        										viewSwitcher.doActionDownForSwipeAnimation(currentSwipeAnimaedScreem);
    										}
    									}
    								}
    							}, 500); 
                            }
							
							if(withAd && adButtonFrame != null && viewSwitcher.getCurrentScreen() == getAdButtonPage()) {
								setupAdButtonFrameSize();
								adButtonFrame.setVisibility(View.VISIBLE);
							}

						} else {
							if(adButtonFrame != null) {
								adButtonFrame.setVisibility(View.GONE);
							}
						}
					}
				}, 300);	        
			}            
		});	

		menuCloseFrame = (FrameLayout) menuViewFlipper.findViewById(R.id.menuCloseFrame);
		menuOpenFrame = (FrameLayout) menuViewFlipper.findViewById(R.id.menuOpenFrame);
		String version = MirabexAppUtils.getVersionForSplash(context);
		final TextView versionView = (TextView) menuOpenFrame.findViewById(R.id.menuVersionText);
		versionView.setText(version);

		// Screen width and activity are captured on the calling thread for use in the worker.
		final int width = context.getResources().getDisplayMetrics().widthPixels;
		// The worker reads its own copy, since dispose clears the field while work may still be queued.
		final Activity activity = context;

		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Height keeps the image's aspect ratio at full screen width. For example, a
				// 640x200 image gives a scale of 3.2, so a 480 px wide screen gets a 150 px tall
				// panel.
				final BitmapDrawable drawable = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.nav_menu);
				double scale = (double) drawable.getIntrinsicWidth() / (double) drawable.getIntrinsicHeight();
				final int height = (int) ((double) width / scale);

				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, height, Gravity.BOTTOM);
						menuOpenFrame.setLayoutParams(layoutParams);

						menuOpenFrame.setBackgroundDrawable(drawable);

						updateParentViews();

						// The buttons start 27% of the panel height down, below the handle band of
						// the background, and the remaining height is split into three rows.
						menuOpenButtonsMargin = (int) (.27f * height);

						int menuOpenButtonsMarginBottom = (int) (.01f * height);

						menuOpenLineHeight = (height - menuOpenButtonsMargin - menuOpenButtonsMarginBottom) / 3;	      
						adViewWidth = displayMetrics.widthPixels / 3;

						// ad button
						initializeAdButtonUi();

						// The ad frame must exist before the pages are built, because
						// insertOpenMenuButtons tags it with the page that holds the ad slot.
						insertOpenMenuButtons(); 
						
						// hiding the menu from the screen
						changeMenuState(MenuController.CLOSE);
					}
				});
			}
		});

		parentView.addView(menuViewFlipper);
		
	}  
    
	/**
	 * Places the ad overlay in the top-left cell of a page: one column wide less 5 px, one row
	 * high, and 5 px above the button area. That is the cell where item 0 lands on page 0.
	 */
	private void setupAdButtonFrameSize() {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adViewWidth - 5, menuOpenLineHeight, Gravity.TOP | Gravity.LEFT);
		layoutParams.setMargins(0, menuOpenButtonsMargin - 5, 0, 0);
		adButtonFrame.setLayoutParams(layoutParams);
	}

	private void initializeAdButtonUi() {
		LayoutInflater inflater = LayoutInflater.from(context);
		adButtonFrame = (RelativeLayout) inflater.inflate(R.layout.ad_button, null);
		// Added to parentView rather than to the flipper, so it overlays the menu and its
		// visibility is managed by hand.
		parentView.addView(adButtonFrame);

		adButtonView = (AdMarvelView) adButtonFrame.findViewById(R.id.ad_button_view);
		adButtonView.setEnableAutoScaling(true);
		setupAdButtonFrameSize();

		adButtonView.setListener(new AdMarvelView.AdMarvelViewListener() {
			@Override
			public void onRequestAd(AdMarvelView adView) {}

			@Override
			public void onReceiveAd(AdMarvelView adView) {
				withAd = true;
				// The ad is sized to one cell, 20 px shorter than a row.
				AdMarvelFactory.setFillParent_hackMenuAd(adView, adViewWidth, menuOpenLineHeight - 20);
			}

			@Override
			public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
				// wait until all buttons are loaded, then rebuild the menu without the ad
				Thread waitingForLoadingAllScreens = new Thread(new Runnable() {	
					public void run() {
						while (true) {
							if (buttonsCounting != 0) {
								Thread.yield();
							} else {
								handlerWrapper.post(new Runnable() {	
									public void run() {
										// insert menu buntons and show menu view
										withAd = false;
										
										initializeButtonsCounting();
										
										insertOpenMenuButtons();
									}
								});
								break;
							}
						}
					}
				}, "CreatingMenuButtonsThread");
				waitingForLoadingAllScreens.start();
			}

			@Override
			public void onExpand() { }

			@Override
			public void onClose() {}

			@Override
			public void onClickAd(AdMarvelView adView, String url) {
				MirabexAppUtils.setShowingAd(true, context.getApplicationContext());
			}
		});

		String adParameters = "";
		String adSiteId = "";
		String adPartnerId = "";

		// Ad settings come from the first menu item only when it is named "ad"; otherwise empty
		// strings are passed to the request.
		MenuItem adMenuItem = navigationControl.getMenuItems().get(0);
		if (adMenuItem.getName().equals("ad")) {
			adParameters = adMenuItem.getAdParameters();
			adSiteId = adMenuItem.getAdSiteId();
			adPartnerId = adMenuItem.getAdPartnerId();
		}

		Map<String, Object> adParametersMap = MirabexAppUtils.createMapFromAdParameters(adParameters);
		adMarvelFactory.setAdditionalParams(adParametersMap);
		adButtonView.requestNewAd(adParametersMap, adPartnerId, adSiteId, context);
	}

	/**
	 * Reads the page index that insertOpenMenuButtons stored in the frame's tag, or -1 if none was
	 * stored.
	 */
	private int getAdButtonPage() {
		int position = -1;
		Integer positionInteger = (Integer) adButtonFrame.getTag(R.id.ad_button_position);
		if(positionInteger != null) {
			position = positionInteger;
		}
		return position;
	}

	private void updateParentViews() {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		menuViewFlipper.setLayoutParams(layoutParams);	
		parentView.setLayoutParams(layoutParams);
	}

	/**
	 * Attaches the button frame to the open panel only once every counted load has finished. Until
	 * then the panel shows only its background.
	 */
	private void showMenuView() {
		if(buttonsCounting == 0) {
			menuViewFlipper.setVisibility(View.VISIBLE);
			menuOpenFrame.addView(menuOpenButtonsFrame);
		}
	}

	/**
	 * Removes both of the two counts at once for items that load no images. The guard keeps the
	 * count from going below zero.
	 */
	private void finishAdButtonLoading() {
		if(buttonsCounting > 0) {
			buttonsCounting -= 2;
			showMenuView();
		}
	}
	
	private synchronized void finishButtonLoading() {
		if(buttonsCounting > 0) {
			buttonsCounting--;
			showMenuView();
		}  
	}

	/**
	 * Tapping the closed strip opens the menu. On the open panel, only releases inside the band
	 * from 16.69% to 24.52% of its height close it; for a 300 px panel that is y from 50 to 73.
	 * Touches above the band return false so they pass through, and touches below it are consumed.
	 */
	private void initializeTouchListeners() {
		this.menuCloseFrame.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				if (event.getAction() == MotionEvent.ACTION_UP) {
					changeMenuState(OPEN);
				}
				return true;
			}
		});

		this.menuOpenFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int menuOpenTopMargin = (int) (menuOpenFrame.getMeasuredHeight() * 0.1669);
					int menuOpenButtonsBottomMargin = (int) (menuOpenFrame.getMeasuredHeight() * 0.2452);

					float y = event.getY();
					if (y >= menuOpenTopMargin) {
						if (y <= menuOpenButtonsBottomMargin) {	    	    			
							changeMenuState(CLOSE);
						}
					} else {
						return false;
					}
				}
				return true;
			}
		});

	}

	// getting clicked button
	private View getClickedView(float x, float y) {
		View result = null;
		int currentScreen = viewSwitcher.getCurrentScreen();
		// get buttons of the current screen
		List<View> currentScreenMenuOpenButtons = menuOpenButtons.get(currentScreen);

		for (int j = 0; j < currentScreenMenuOpenButtons.size(); j++) {
			View clickedElement = currentScreenMenuOpenButtons.get(j);
			if (!(clickedElement instanceof ImageView)) {
				continue;
			}
			Rect hitRect = new Rect();
			clickedElement.getHitRect(hitRect);		
			// if clicked at one of the buttons
			if (hitRect.left < x && hitRect.right > x) {
				LinearLayout rowLayout = (LinearLayout) clickedElement.getParent();
				rowLayout.measure(0, 0);														
				Rect rowHitRect = new Rect();
				rowLayout.getHitRect(rowHitRect);
				if ((rowHitRect.top  < y) && (rowHitRect.bottom > y)) {
					result = clickedElement;
				}
			}
		}
		return result;
	}

	/**
	 * Every touch resets the inactivity count. A press shows the pressed image, a release on a
	 * button plays the click sound and broadcasts the item, and scrolling hides the ad overlay and
	 * clears the pressed image on every button.
	 */
	private TunekastViewSwitcher createViewSwitcher() {
		viewSwitcher = new TunekastViewSwitcher(context);
		viewSwitcher.setOnScreenSwitchListener(new TunekastViewSwitcher.OnScreenSwitchListener() {

			@Override
			public void onSingleTouchEvent(MotionEvent event) {	
				openMenuTimerCount = 0;
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ImageView pressedButton = (ImageView) getClickedView(event.getX(), event.getY());
					if (pressedButton != null) {
						changeButtonState(pressedButton, BUTTON_PRESSED);
					}
					break;
				case MotionEvent.ACTION_UP:
					ImageView releasedButton = (ImageView) getClickedView(event.getX(), event.getY());
					if (releasedButton != null) {
						AudioServiceController.playClickSound();
						changeButtonState(releasedButton, BUTTON_UNPRESSED);
						MenuItem menuItem = (MenuItem) releasedButton.getTag();
						clickedButton(menuItem);
					}
					break;
				default:
				}
			}

			@Override
			public void onScrollingEvent(MotionEvent event) {
				if(adButtonFrame != null) {
					adButtonFrame.setVisibility(View.GONE);
				}
				openMenuTimerCount = 0;
				// A scroll can start after a press, so all buttons on every page are returned to
				// the enabled image.
				for (int i = 0; i < menuOpenButtons.size(); i++) {
					List<View> menuOpenButtonsSubList = menuOpenButtons.get(i);

					for (int j = 0; j < menuOpenButtonsSubList.size(); j++) {
						if(menuOpenButtonsSubList.get(j) instanceof ImageView) {
							ImageView currentClickedButton = (ImageView) menuOpenButtonsSubList.get(j);
							changeButtonState(currentClickedButton, BUTTON_UNPRESSED);
						}
					}	 	        	
				}
			}

			@Override
			public void onScreenSwitched(int newScreen) {
				// The ad overlay is shown only while an ad is loaded, the menu is open and the
				// ad's page is on screen.
				if(withAd && adButtonFrame != null && newScreen == getAdButtonPage() && getMenuState() == OPEN) {
					adButtonFrame.setVisibility(View.VISIBLE);
				} else {
					adButtonFrame.setVisibility(View.GONE);
				}
				// While the hint plays (it starts at screen 1), each switch moves to the next
				// screen. After the last screen it returns to screen 0 after 400 ms and marks the
				// hint as shown. A user's swipe before any hint is left alone.
				if(!menuSwipeAnimationIsShown && currentSwipeAnimaedScreem > 0) {
                    currentSwipeAnimaedScreem++;
                    if(currentSwipeAnimaedScreem >= viewSwitcher.getChildCount()) {
                    	handlerWrapper.postDelayed(new Runnable() {

                    		@Override
                    		public void run() {
                    			viewSwitcher.doActionDownForSwipeAnimation(0);
                    			if(framedProgressBar != null) {
                    				framedProgressBar.setCurrent(0);
                    			}
                    			menuSwipeAnimationIsShown = true;
                    		}
                    	}, 400); 
                    } else {
                    	viewSwitcher.doActionDownForSwipeAnimation(currentSwipeAnimaedScreem);
                    	if(framedProgressBar != null) {
                            framedProgressBar.setCurrent(newScreen);
                    	}
                    }
				}
				// The dot indicator follows the new page in every case.
				if(framedProgressBar != null) {
					framedProgressBar.setCurrent(newScreen);
				}
			}
		});
		return viewSwitcher;
	}

	/**
	 * Rebuilds the pages from scratch so it can run again after an ad failure. The page count is
	 * the ceiling of items divided by 9; for example, 11 items give 2 pages, the second holding 2
	 * buttons and 7 blank cells. With zero items no page is built. The frame is attached later by
	 * showMenuView.
	 */
	private void insertOpenMenuButtons() {
		if (menuOpenButtonsFrame!= null) {
			menuOpenFrame.removeView(menuOpenButtonsFrame);
		}
		menuOpenButtons.clear();
		menuOpenButtonsFrame = new FrameLayout(context);
		FrameLayout.LayoutParams menuOpenButtonsFrameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.TOP);

		menuOpenButtonsFrameLayoutParams.topMargin = menuOpenButtonsMargin;
		menuOpenButtonsFrame.setLayoutParams(menuOpenButtonsFrameLayoutParams);

		viewSwitcher = createViewSwitcher();

		int menuItemPosition = 0;
		int menuItemsCount = getActualMenuList().size();
		int countSwitchers = 0;
		// Nine items per page, laid out as three rows of three.
		int menuItemLineCount = 9;

		if (menuItemsCount/menuItemLineCount > 0) {
			countSwitchers = menuItemsCount/menuItemLineCount;
		}
		if (menuItemsCount%menuItemLineCount > 0) {
			countSwitchers++;
		}
		for (int i = 0; i < countSwitchers; i++) {

			LinearLayout menuVerticalLinearLayout = new LinearLayout(context);
			menuVerticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
			int end = menuItemPosition + menuItemLineCount;

			List<View> menuOpenButtonsSubList = new ArrayList<View>();
			for (int j = menuItemPosition; j < end; j+=3) {
				LinearLayout rowLayout = new LinearLayout(context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);

				// The buttons in a row share one set of params with equal weight, so they split
				// the row width evenly.
				LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, menuOpenLineHeight, 17.f);

				for (int itemIndex = j; itemIndex < j + 3; itemIndex++) {
					if (itemIndex < menuItemsCount) {
						MenuItem currentMenuItem = getActualMenuList().get(itemIndex);						                     

						if(currentMenuItem.getName().equals("ad")) {
							if(adButtonFrame != null) {
								// Records the page index of the ad slot for getAdButtonPage; with
								// several "ad" items, the last one wins.
								adButtonFrame.setTag(R.id.ad_button_position, i);
							}
						}

						View menuOpenButton = createButton(currentMenuItem, false);
						menuOpenButtonsSubList.add(menuOpenButton);
						rowLayout.addView(menuOpenButton, lineLayoutParams);
					} else {
						// Positions past the end of the list become blank cells a third of the
						// screen wide, which keeps the grid aligned.
						View emptyFrame = createEmptyFrame(displayMetrics.widthPixels / 3, menuOpenLineHeight);
						rowLayout.addView(emptyFrame);
					}
				}
				menuVerticalLinearLayout.addView(rowLayout);
			}
			menuItemPosition = end;
			menuOpenButtons.add(menuOpenButtonsSubList);
			viewSwitcher.addView(menuVerticalLinearLayout);
		}

		FrameLayout.LayoutParams linearLayoutParameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		menuOpenButtonsFrame.addView(viewSwitcher, linearLayoutParameters);

		// the indication is needed
		if (countSwitchers > 1) {
			insertProgressBar(countSwitchers);
		}

	}

	/**
	 * Puts a centred row of dots at the bottom of the button frame, one dot per page, with the
	 * selected dot drawn with a different drawable.
	 */
	private void insertProgressBar(int barCount) {
		this.framedProgressBar = new FramedProgressBar(context);
		this.framedProgressBar.setProgressDrawable(this.context.getResources().getDrawable(R.drawable.circle_selected));
		this.framedProgressBar.setDotDrawable(this.context.getResources().getDrawable(R.drawable.circle));
		this.framedProgressBar.setDrawGravity(Gravity.CENTER);
		this.framedProgressBar.setCount(barCount);
		int dotHeight = (int)this.context.getResources().getDimension(R.dimen.dot_height);
		int dotPadding = (int)this.context.getResources().getDimension(R.dimen.dot_padding);
		this.framedProgressBar.setDrawXPadding(dotPadding);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, dotHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		this.framedProgressBar.setLayoutParams(layoutParams);	
		menuOpenButtonsFrame.addView(this.framedProgressBar, layoutParams);	
	}

	/**
	 * Makes one of three cells. An "empty" item becomes a blank View and an "ad" item becomes an
	 * invisible, untagged ImageView; both are counted as loaded at once. Any other item gets a
	 * tagged ImageView whose enabled and pressed images load on the worker, and each successful
	 * load posts one count decrement. A load that returns null posts nothing, so its count is
	 * never removed.
	 */
	private View createButton(final MenuItem item, boolean needCreateOwnTouchListener) {
		View createdButton = new View(context);

		// An item named "empty" becomes a blank View with no image load, counted as loaded at once.
		if (!(item.getName().equals("empty"))) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ImageView menuButton = (ImageView)inflater.inflate(R.layout.menu_item, null);

			if (item.getName().equals("ad")) {
				menuButton.setVisibility(View.INVISIBLE);
				finishAdButtonLoading();
			} else {
				menuButton.setTag(item);

				final StateListDrawable states = new StateListDrawable();
				// The worker reads its own copies, since dispose clears these fields while loads may
				// still be queued.
				final Activity activity = context;
				final ImageLoader loader = imageLoader;
				final ImageDecoder decoder = imageDecoder;

				getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						SimpleTrimDrawable enabledDrawable = loadSimpleTrimDrawable(activity, item.getEnableUrl(),
								item.getName() + "_enabled", item.getEnableMd5(), loader, decoder);

						if(enabledDrawable != null) {
							// The enabled state is added on the worker, before the drawable is
							// handed to the view in the posted update.
							states.addState(new int[] { android.R.attr.state_enabled}, enabledDrawable);
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									if(states != null) {
										menuButton.setImageDrawable(states);
									}
									finishButtonLoading();
								}
							});
						}

						final SimpleTrimDrawable focusedDrawable = loadSimpleTrimDrawable(activity, item.getFocusUrl(),
								item.getName() + "_focused", item.getFocusMd5(), loader, decoder);

						if(focusedDrawable != null) {
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									// Added on the main thread, which may already be drawing this
									// drawable.
									states.addState(new int[] { android.R.attr.state_pressed }, focusedDrawable);
									finishButtonLoading();
								}
							});
						}

					}
				});

				// Page buttons pass false here, so their touches are handled by the view
				// switcher's listener instead.
				if (needCreateOwnTouchListener) {
					createOnTouchListener(item, menuButton);
				}

			} 

			createdButton = menuButton;
		} else {
			finishAdButtonLoading();
		}
		return createdButton;
	}

	/**
	 * Switches the image by setting the state on the button's StateListDrawable directly; a button
	 * whose image has not loaded yet has no drawable and is ignored.
	 */
	private void changeButtonState(final ImageView menuButton, int state) {
		if (state == BUTTON_PRESSED) {			
			Drawable drawable = menuButton.getDrawable();
			if (drawable != null) {
				drawable.setState(new int[] { android.R.attr.state_pressed});
			}
		} else if (state == BUTTON_UNPRESSED) {
			Drawable drawable = menuButton.getDrawable();
			if(drawable != null) {
				drawable.setState(new int[] { android.R.attr.state_enabled});
			}
		}

	}

	/**
	 * Broadcasts the item's name and its next-screen and view-type extras. The ad placeholder
	 * carries no tag, so it arrives here as null and is ignored.
	 */
	private void clickedButton(MenuItem item) {
		if(item != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_MENU_ITEM_CLICKED);
			intent.putExtra(EXTRAS_MENU_ITEM, item.getName());
			intent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
			intent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
			intent.putExtra("view_type", item.getViewType());  
			context.sendBroadcast(intent);
		} 
	}

	/**
	 * Unlike the switcher path, this listener plays the click sound on press rather than on
	 * release.
	 */
	private void createOnTouchListener(final MenuItem item, final View menuButton) {
		menuButton.setOnTouchListener(new View.OnTouchListener() {	    	
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				ImageView currentClickedButton = (ImageView)touchedView;
				MenuItem item = (MenuItem)currentClickedButton.getTag();
				if(event.getAction() == MotionEvent.ACTION_DOWN ) {
					AudioServiceController.playClickSound();
					changeButtonState(currentClickedButton, BUTTON_PRESSED);

				} else if(event.getAction() == MotionEvent.ACTION_UP ) {
					changeButtonState(currentClickedButton, BUTTON_UNPRESSED);
					clickedButton(item);
				}
				return true;
			}
		});
	}


	private View createEmptyFrame(int width, int height) {
		FrameLayout emptyFrame = new FrameLayout(context);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(width, height);
		emptyFrame.setLayoutParams(linearLayoutParams);
		return emptyFrame;	 	
	}

	/**
	 * Toggles between OPEN and CLOSE; any other stored state is left unchanged.
	 */
	public void optionsButtonIsPressed() {
		switch (getMenuState()) {
		case OPEN:	
			changeMenuState(CLOSE);
			break;
		case CLOSE:	
			changeMenuState(OPEN);
			break;
		}
	}

	/**
	 * Showing another flipper child runs the in and out animations set in initializeUi, whose end
	 * handler decides whether the ad overlay appears.
	 */
	public void changeMenuState(int state) {
		openMenuTimerCount = 0;

		setMenuState(state);
		switch (state) {
		case OPEN:
			menuViewFlipper.setDisplayedChild(3);
			break;
		case CLOSE:
			menuViewFlipper.setDisplayedChild(0);
			break;
		}
	}

	/**
	 * Ticks every second on the timer thread and adds 1000 per tick. Counting from a reset, the
	 * tick that finds exactly 10000 is the eleventh, about ten seconds later; it closes an open
	 * menu through the main thread and then resets the count.
	 */
	private void startOpenMenuTimer() {
		if (openMenuTimer != null) {
			openMenuTimer.cancel();
		}
		openMenuTimer = new Timer("OpenMenuTimer");
		openMenuTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (openMenuTimerCount == 10000 ) {
					if (getMenuState() == MenuController.OPEN) {	
						handlerWrapper.post(new Runnable() {		
							@Override
							public void run() {
								if(menuViewFlipper != null) {
									changeMenuState(CLOSE);
								}
							}
						});						
					}
					openMenuTimerCount = 0;
				} else {
					openMenuTimerCount += 1000;
				}
			}
		}, 0, 1000);
	}

	private void cancelOpenMenuTimer() {
		if (openMenuTimer != null) {
			openMenuTimer.cancel();
			openMenuTimer = null;
		}
	}

	/**
	 * Lazily created with no locking, and dispose leaves it running.
	 */
	private static Executor getExecutor() {
		if(executor == null) {
			executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		}
		return executor;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * A private folder under the app's files directory, created if it does not exist, where built
	 * drawables are saved under a subfolder per name.
	 */
	public static File getCacheDir(Context context) {
		File hiddenRoot = new File(context.getFilesDir(), "cachedDrawables");
		hiddenRoot.mkdirs();
		return hiddenRoot;
	}

	/**
	 * Per-name cache: the "cachedDrawablesMD5" preferences map each name to the MD5 of its saved
	 * copy. A matching MD5 loads the saved copy. Otherwise, or if that load gives null, the image
	 * is downloaded, decoded as ARGB_8888, built, saved, and its MD5 recorded. The method returns
	 * null if the download or the decode fails.
	 */
	public static SimpleHorizontalCompressionDrawable loadSimpleHorizontalCompressionDrawable(Context context, String url,
			String name, String md5, ImageLoader imageLoader, ImageDecoder imageDecoder) {
		SimpleHorizontalCompressionDrawable result = null;

		final SharedPreferences cachedMD5s = context.getSharedPreferences("cachedDrawablesMD5", Context.MODE_PRIVATE);
		File hiddenRoot = new File(getCacheDir(context), name);
		hiddenRoot.mkdirs();

		// "<nomd5>" is the fallback when no MD5 has been recorded, so a name seen for the first
		// time misses the cache.
		String currentMd5 = cachedMD5s.getString(name, "<nomd5>");
		if(StringUtils.equals(currentMd5, md5)) {
			result = SimpleHorizontalCompressionDrawable.load(context.getResources(), hiddenRoot);
		}

		if(result == null) {
			ImageLoader.ImageLoaderResult img = imageLoader.loadImage(url, name, md5, true);

			if(img != null) {
				Bitmap source = imageDecoder.decode(img.getRawImage(), false, false, GRAPHICS_FORMAT);
				// An image that cannot be decoded gives null, and the result stays null.
				if(source != null) {
					result = SimpleHorizontalCompressionDrawable.build(source, context.getResources(), GRAPHICS_FORMAT);

					source.recycle();
					System.gc();

					result.save(hiddenRoot);
					cachedMD5s.edit().putString(name, md5).commit();
				}
			}
		}

		return result;
	}
	
	
	
	/**
	 * The same MD5-keyed cache scheme as above, building trim drawables. createButton calls it
	 * with the keys name_enabled and name_focused.
	 */
	public static SimpleTrimDrawable loadSimpleTrimDrawable(Context context, String url, String name, String md5, 
			ImageLoader imageLoader, ImageDecoder imageDecoder) {
		SimpleTrimDrawable result = null;

		final SharedPreferences cachedMD5s = context.getSharedPreferences("cachedDrawablesMD5", Context.MODE_PRIVATE);
		File hiddenRoot = new File(getCacheDir(context), name);
		hiddenRoot.mkdirs();

		String currentMd5 = cachedMD5s.getString(name, "<nomd5>");
		if(StringUtils.equals(currentMd5, md5)) {
			result = SimpleTrimDrawable.load(context.getResources(), hiddenRoot);
		}

		if(result == null) {
			ImageLoader.ImageLoaderResult img = imageLoader.loadImage(url, name, md5, true);
			if(img != null) {
				Bitmap source = imageDecoder.decode(img.getRawImage(), false, false, GRAPHICS_FORMAT);
				if(source != null) {
					result = SimpleTrimDrawable.build(context.getResources(), source, GRAPHICS_FORMAT);

					source.recycle();
					System.gc();

					result.save(hiddenRoot);
					cachedMD5s.edit().putString(name, md5).commit();
				}		
			}
		}

		return result;
	}

}
