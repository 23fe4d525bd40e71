/*
 * Builds view-switcher pages, one per CurrentMasterItem, and rotates the text on the newest page.
 * createPage inflates a page and sizes its title and image blocks from heights kept in shared
 * preferences. It loads the item image through the AtlasCache, copies the item's lines and colors
 * into fields and shows them with setupText. A timer then fades the text out every 10 seconds,
 * calls setupText for the next line and fades it back in. The line fields and the lineWithText and
 * titleWithText views are shared, so each createPage call replaces what the previous page used;
 * dispose stops the timer and marks the factory closed.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.views.TextLinesSwitcher;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CurrentMasterFactory extends BaseViewSwitcherFactory implements MetadataChangedReceiver.CurrentMasterAccess, ClosableEntity {
	
	public static final String INTENT_BREAING_NEWS_DATA = "BREAING_NEWS_DATA";
	public static final String INTENT_TYPE = "CurrentMasterIntentType";
	private static final String SHARED_CURRENT_MASTER_IMAGE_HEIGHT = "SHARED_CURRENT_MASTER_IMAGE_HEIGHT";
	private static final String SHARED_NOW_PLAYING_HEIGHT = "SHARED_NOW_PLAYING_HEIGHT";
	public static int INTENT_DEFAULT = 0;
	public static int INTENT_BREAKING_NEWS = 1;
	public static int INTENT_BREAKING_NEWS_FINISH = 2;
	
	private AtlasCache currentMasterAtlasCache;
	private List<CurrentMasterItem> currentMasterItems;
	private boolean isBreakingNews;
	private Timer timerForText;
	private TextLinesSwitcher	lineWithText;
	private TextView			titleWithText;
	/**
	 * Multi-line text of the current item; when it has entries, or is empty on a breaking-news
	 * item, it is shown instead of the single rotating line.
	 */
	private ArrayList<String>	lines;
	private String textLinePrefix = "", textLine2 = "", textLine3 = "", textLineAdditional = ""; 
	private int	colorLine2 = 0, colorLine3 = 0, colorLineAdditional = 0;
	/**
	 * setupText moves this past each slot it shows or skips, and showing the additional line wraps
	 * it back to 0.
	 */
	private int currentLine = 0; //0 - first line, 1 - second line, 2 - additional text line.
	private Animation hideTextAnimation, showTextAnimation;
	private int width = 0;
	/**
	 * Text that setupText produced while no page views existed; null means nothing is pending, and
	 * createPage shows it instead of calling setupText again.
	 */
	private String labelForLineWithText = null;
	private String labelForFirstLineWithText = null; 
	/**
	 * -1 means not yet read from preferences.
	 */
	private int cachedNowPlayingHeight = -1;
	private int cachedCurrentMasterImageHeight = -1;
	private boolean isClosed;
	/**
	 * Built on a Handler for the main looper; image-load callbacks get its handler, and timer
	 * ticks are posted through it.
	 */
	private HandlerWrapper handlerWrapper;
	
	/**
	 * Reads the item list once; pageQuantity stays 0 when the list is null, and this class's
	 * setPageQuantity ignores later counts.
	 */
	public CurrentMasterFactory(Context context, CurrentMaster currentMaster, AtlasCache currentMasterAtlasCache, int width) {
		super();
		this.context = context;
		this.currentMasterAtlasCache = currentMasterAtlasCache;
		this.width = width;
		pageQuantity = 0;
		
		currentMasterItems = currentMaster.getCurrentMasterItems();
		
		isClosed = false;
		handlerWrapper = new HandlerWrapper(new Handler(Looper.getMainLooper()), this);
		
		if (currentMasterItems != null) {
			pageQuantity = currentMasterItems.size();
		}
	
		
		initAnimations();
	}
	
	/**
	 * Returns null instead of throwing for a null list or an index outside it, e.g. index 3 with
	 * three items; createPage turns that into an empty page.
	 */
	private CurrentMasterItem getCurrentMasterItem(int index) {
		CurrentMasterItem currentMasterItem = null;
		if (currentMasterItems != null && index >= 0 && index < currentMasterItems.size()) {
			currentMasterItem = currentMasterItems.get(index);
		}
		return currentMasterItem;
	}
	
	public void dispose() {
		if (lineWithText != null) {
			lineWithText.onActivityDestroy();
		}
		
		isClosed = true;
		handlerWrapper.dispoce();
		
		if (timerForText != null) {
			cancelTimerForText();
		}
	}
	
	/**
	 * Picks the next text from the slot in currentLine: slot 0 tries textLine2, slot 1 textLine3
	 * and slot 2 textLineAdditional, skipping empty ones. With lines A, B and C it shows A, B, C,
	 * A and so on; with C empty, slot 2 falls back to A and sets the slot to 1, giving A, B, A, B.
	 * If every line is empty, the text is empty and white.
	 */
	private void setupText() {
		String line = "";
		String title = "";
		int color = Color.WHITE;
		boolean set = false;
		if (currentLine == 0) {
			if (!TextUtils.isEmpty(textLine2)) {
				set = true;
				color = this.colorLine2;
				line = textLine2;
				title = this.textLinePrefix;
			}
			currentLine++;
		}
		if (!set && currentLine == 1) {
			if (!TextUtils.isEmpty(textLine3)) {
				set = true;
				color = this.colorLine3;
				line = textLine3;
				title = this.textLinePrefix;
			}
			currentLine++;
		}
		if (!set && currentLine == 2) {
			if (!TextUtils.isEmpty(textLineAdditional)) {
				color = this.colorLineAdditional;
				line = textLineAdditional;
				title = "";
				currentLine = 0;
			} else if (!TextUtils.isEmpty(textLine2)) {
				line = textLine2;
				color = this.colorLine2;
				title = this.textLinePrefix;
				currentLine = 1;
			} else if (!TextUtils.isEmpty(textLine3)) {
				line = textLine3;
				color = this.colorLine3;
				title = this.textLinePrefix;
				currentLine = 2;
			}
		}
		if (line ==  null)
			line = "";
		if (title ==  null)
			title = "";
		if (lineWithText != null && titleWithText != null) {
			labelForLineWithText = null;
			labelForFirstLineWithText = null;
			
			// The list goes to the switcher only when it is a different list object, so the same
			// list does not restart it on every tick.
			if (lines != null && (lines.size() > 0 || lines.size() == 0 && isBreakingNews)) {
				lineWithText.setTextColor(Color.WHITE);
				if (lineWithText.getLines() != lines) {
					lineWithText.setTextLinesAndRestart(lines);
				}
			} else {
				lineWithText.setText(line);
				lineWithText.setTextColor(color);
			}
			titleWithText.setText(title);
		} else {
			//The views are not created yet, so keep the text in variables; createPage() applies it later.
			this.labelForLineWithText = line;
			this.labelForFirstLineWithText = title;
		}
	}
	
	/**
	 * The hide animation's end handler swaps the text with setupText and then starts the show
	 * animation, so each tick fades out, changes the text and fades in.
	 */
	private void initAnimations() {
		if (hideTextAnimation == null) {
			hideTextAnimation =  AnimationUtils.loadAnimation(context, R.anim.alpha_hide);
			
			hideTextAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					setupText();
					lineWithText.getViewGroup().startAnimation(showTextAnimation);
				}
			});
		}
		if (showTextAnimation == null) {
			showTextAnimation =  AnimationUtils.loadAnimation(context, R.anim.alpha_show);
		}
	}
	
	/**
	 * Keeps the height in memory and commits it to default shared preferences, where a new
	 * factory's getter finds it.
	 */
	public void setNowPlayingBlockHeight(int resultNowPlayingHeight) {
		cachedNowPlayingHeight = resultNowPlayingHeight;
		//Save to prefs!
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SHARED_NOW_PLAYING_HEIGHT, resultNowPlayingHeight).commit();
	}
	
	/**
	 * Reads preferences only while the cache is -1; if nothing was ever stored it stays -1, which
	 * layout params read as MATCH_PARENT.
	 */
	private int getNowPlayingBlockHeight() {
		if (cachedNowPlayingHeight == -1) {
			cachedNowPlayingHeight = PreferenceManager.getDefaultSharedPreferences(context).getInt(SHARED_NOW_PLAYING_HEIGHT, -1);
		}
		return cachedNowPlayingHeight;
	}
	
	public void setCurrentMasterImageHeight(int cachedCurrentMasterImageHeight) {
		this.cachedCurrentMasterImageHeight = cachedCurrentMasterImageHeight;
		//Save to prefs!
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, cachedCurrentMasterImageHeight).commit();
	}
	
	private int getCurrentMasterImageHeight() {
		if (cachedCurrentMasterImageHeight == -1) {
			cachedCurrentMasterImageHeight = PreferenceManager.getDefaultSharedPreferences(context).getInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, -1);
		}
		return cachedCurrentMasterImageHeight;
	}
	
	/**
	 * Cancels the previous page's timer first, because startTimerForText at the end overwrites
	 * timerForText.
	 */
	@Override
	public View createPage(int viewNumber) {
		
		cancelTimerForText();
		
		CurrentMasterItem currentMasterItem = getCurrentMasterItem(viewNumber);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currentMasterItemLayout = inflater.inflate(R.layout.curent_master_item, null);
        
        RelativeLayout nowPlayingTitleLayout = (RelativeLayout) currentMasterItemLayout.findViewById(R.id.currentMasterTitleLayout);
        
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) nowPlayingTitleLayout.getLayoutParams();

        titleLayoutParams.height = getNowPlayingBlockHeight();

        nowPlayingTitleLayout.setLayoutParams(titleLayoutParams);
        
        final ImageView imageCurrentView = (ImageView) currentMasterItemLayout.findViewById(R.id.currentMasterImageView);
        
        
		RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageCurrentView.getLayoutParams();
		imageLayoutParams.height = getCurrentMasterImageHeight();
		imageCurrentView.setLayoutParams(imageLayoutParams);
            
        titleWithText = (TextView) currentMasterItemLayout.findViewById(R.id.currentMasterNowPlayingText);
        
        RelativeLayout currentMasterTextLayout = (RelativeLayout) currentMasterItemLayout.findViewById(R.id.currentMasterTextLayout);
        lineWithText = new TextLinesSwitcher(context);
        lineWithText.initializeUi(currentMasterTextLayout, R.layout.current_master_text_lines_switcher);
        
        // Must be set before setupText runs below, since it decides whether an empty lines list is
        // shown.
        isBreakingNews = false;
        if (currentMasterItem != null) {
        	isBreakingNews = currentMasterItem.isBreakingNews();
           	// A null drawable in the callback falls back to the cache's empty drawable, as does a
           	// missing item.
           	currentMasterAtlasCache.loadOrGetDrawable(currentMasterItem.getCellImageUrl(), MirabexAppUtils.encodeParameter(currentMasterItem.getCellImageUrl()), currentMasterItem.getCellImageMd5(), width, null, true, null,
           		new AtlasCache.LoadDrawableCallback() { 
				@Override
				public void loaded(Drawable drawable, Object context) {
					if (drawable == null) {
						imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
					} else {
						imageCurrentView.setImageDrawable(drawable);
					}
				}   
    		}, handlerWrapper.getHandler());
        } else {
        	imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
        }
        
       
        currentLine = 0;
        if (currentMasterItem != null) {
			textLinePrefix = currentMasterItem.getLine1();
			lines = currentMasterItem.getTextLines();
		} else {
			textLinePrefix = "";
			lines = null;
		}
        int line1Color = Color.WHITE;
		// Colors are hex without '#', e.g. FF0000 becomes #FF0000; Color.parseColor throws on a
		// value it cannot read, and empty colors stay white.
		if (currentMasterItem != null && StringUtils.isNotEmpty(currentMasterItem.getLine1Color())) {
			line1Color = Color.parseColor("#" + currentMasterItem.getLine1Color());
		}
        titleWithText.setTextColor(line1Color);
        
        if (currentMasterItem != null) {
			textLine2 = currentMasterItem.getLine2();
			textLine3 = currentMasterItem.getLine3();
			textLineAdditional = currentMasterItem.getLine4();
		} else {
			textLine2 = "";
			textLine3 = "";
			textLineAdditional = "";
		}
        
        if (currentMasterItem != null && StringUtils.isNotEmpty(currentMasterItem.getLine2Color())) {
			colorLine2 = Color.parseColor("#" + currentMasterItem.getLine2Color());
		} else {
			colorLine2 = Color.WHITE;
		}
		if (currentMasterItem != null && StringUtils.isNotEmpty(currentMasterItem.getLine3Color())) {
			colorLine3 = Color.parseColor("#" + currentMasterItem.getLine3Color());
		} else {
			colorLine3 = Color.WHITE;
		}
		if (currentMasterItem != null && StringUtils.isNotEmpty(currentMasterItem.getLine4Color())) {
			colorLineAdditional = Color.parseColor("#" + currentMasterItem.getLine4Color());
		} else {
			colorLineAdditional = Color.WHITE;
		}
		//Apply the text kept by setupText() while the views were not created yet.
		if (labelForFirstLineWithText != null && labelForLineWithText != null) {
			titleWithText.setText(labelForFirstLineWithText);
			lineWithText.setText(labelForLineWithText);
			labelForFirstLineWithText = null;
			labelForLineWithText = null;
		} else {
			setupText();
		}
		// Breaking-news items get no timer, so their text stays fixed.
		if (currentMasterItem == null || !currentMasterItem.isBreakingNews()) {
			startTimerForText();
		}
    	
		
        return currentMasterItemLayout;
	}
	
	@Override
	public void cancelTimerForText() {
		if (timerForText != null) {
			timerForText.cancel();
			timerForText = null;
		}
	}
	
	@Override
	public void startTimerForText() {
		currentLine = 0;
		
		timerForText = new Timer("TimerForText");
		timerForText.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					
					@Override
					public void run() {
						handlerWrapper.post(new Runnable() {
							
							@Override
							public void run() {
								lineWithText.getViewGroup().startAnimation(hideTextAnimation);
								
							}
						});
					}
				});
			}
		}, 0, 10000);
	}
	
	@Override
	public void checkClick(MotionEvent event) {
		int index = getCurrentPageNumber();
		CurrentMasterItem currentMasterItem = getCurrentMasterItem(index);
		
		if (currentMasterItem != null) {
			Intent intent = new Intent();
			intent.setAction(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
			intent.putExtra(MainActivity.ATN_TYPE, currentMasterItem.getCellAtmType());
			intent.putExtra(MainActivity.ATN_URL, currentMasterItem.getCellAtmUrl());
			intent.putExtra(MainActivity.LINE1, currentMasterItem.getLine1());
			intent.putExtra(MainActivity.LINE2, currentMasterItem.getLine2());
			intent.putExtra(MainActivity.IMG_URL, currentMasterItem.getCellImageUrl());
			intent.putExtra(MainActivity.IMG_MD5, currentMasterItem.getCellImageMd5());
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void setPageQuantity(int pageQuantity) {
		//Do nothing
		
	}
	
	/**
	 * True once createPage has built a page, the only place lineWithText is assigned.
	 */
	@Override
	public boolean isUIReady() {
		return lineWithText != null;
	}
	
	@Override
	public void updateUi(String textLine2, String textLine3, int currentLine) {
		this.textLine2 = textLine2;
		this.textLine3 = textLine3;
		this.currentLine = currentLine;//Change the text without animation!
		setupText();
	}
	
	/**
	 * Reports whether dispose has run; this object is the ClosableEntity given to the handler
	 * wrapper.
	 */
	@Override
	public boolean isClosed() {
		return isClosed;
	}
}
