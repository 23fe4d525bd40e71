/*
 * Computes pixel sizes for the main screen's ad view, player and player buttons. Sizes come from
 * the display width, the screen width stored under SplashActivity.SHARED_SCREEN_WIDTH, and
 * dimension resources. The ad and player sizes are written to default SharedPreferences under this
 * class's keys. Each getOrCalc method reads stored values unless nocache is set or any of its keys
 * is missing, and only then recalculates. The button methods take the player size from
 * getOrCalcPlayerSize, and they yield zero widths if the screen width was never stored.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.vector.Vector2i;
import com.mirabex.tunekast3.utils.vector.Vector3i;

public class UiCalculations {

	
	/**
	 * Keys for the ad view size; getOrCalcAdViewSizes writes them and clears them when the master
	 * lacks ad dimensions.
	 */
	public static final String SHARED_MAIN_SCREEN_AD_WIDTH = "SHARED_MAIN_SCREEN_AD_WIDTH";
	public static final String SHARED_MAIN_SCREEN_AD_HEIGHT = "SHARED_MAIN_SCREEN_AD_HEIGHT";
	
	/**
	 * Player keys are written by getOrCalcPlayerSize; the button and menu button keys are read by
	 * the two button methods.
	 */
	public static final String SHARED_MAIN_SCREEN_PLAYER_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT";
	public static final String SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN = "SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN";
	
	
	
	/**
	 * Returns null when the master is missing or lacks either ad dimension. Otherwise the ad fills
	 * the display width, and its height keeps the ad's aspect ratio: a 320x50 ad on a 1080px
	 * display gives a ratio of 6.4 and a height of 168.
	 */
	public static Vector2i getOrCalcAdViewSizes(CurrentMaster master, Context context, boolean nocache){
		Vector2i size = null;
		if(master == null || TextUtils.isEmpty(master.getAdWidth()) || TextUtils.isEmpty(master.getAdHeight())) {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			// Clears stale values so a later cached read cannot return the size of an earlier ad.
			shared.edit()
				.remove(SHARED_MAIN_SCREEN_AD_WIDTH)
				.remove(SHARED_MAIN_SCREEN_AD_HEIGHT)
				.commit();
		} else {
			boolean needToCalculate = false;
			if(nocache) {
				needToCalculate = true;
			} else {
				SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
				if(shared.contains(SHARED_MAIN_SCREEN_AD_WIDTH) && shared.contains(SHARED_MAIN_SCREEN_AD_HEIGHT)) {
					int width = shared.getInt(SHARED_MAIN_SCREEN_AD_WIDTH, 0);
					int height = shared.getInt(SHARED_MAIN_SCREEN_AD_HEIGHT, 0);
					size = new Vector2i(width, height);
				} else {
					needToCalculate = true;
				}
			}
			if(needToCalculate) {
				// Integer.valueOf throws NumberFormatException for non-numeric strings. A height
				// of 0 makes the ratio infinite and the computed height 0.
				float originWidth = Integer.valueOf(master.getAdWidth());
				float originHeight = Integer.valueOf(master.getAdHeight());
				float aspectRatio = originWidth / originHeight;
				int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
				int displayHeight = (int) (displayWidth / aspectRatio);
				size = new Vector2i(displayWidth, displayHeight);
				SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
				shared.edit()
					.putInt(SHARED_MAIN_SCREEN_AD_WIDTH, displayWidth)
					.putInt(SHARED_MAIN_SCREEN_AD_HEIGHT, displayHeight)
					.commit();
				
			}
		}
		return size;
	}
	
	/**
	 * The player width equals the stored screen width, and the height keeps the resource ratio
	 * player_height/player_width. With a 320x180px resource and a 1080px screen, the ratio is
	 * 0.5625 and the height is 607. A missing screen width stores and returns 0x0.
	 */
	public static Vector2i getOrCalcPlayerSize(Context context, boolean nocache) {
		Vector2i playerSize = null;
		boolean needToCalculate = false;
		if(nocache) {
			needToCalculate = true;
		} else {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			if(shared.contains(SHARED_MAIN_SCREEN_PLAYER_WIDTH) &&
					shared.contains(SHARED_MAIN_SCREEN_PLAYER_HEIGHT)) {
				int width = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_WIDTH, 0);
				int height = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_HEIGHT, 0);
				playerSize = new Vector2i(width, height);
			} else {
				needToCalculate = true;
			}
		}
		if(needToCalculate) {
			// Uses the screen width saved under SplashActivity's key, not the live display metrics
			// that the ad calculation uses.
			int screenWidth = PreferenceManager.getDefaultSharedPreferences(context).getInt(SplashActivity.SHARED_SCREEN_WIDTH, 0);
			int playerWidth = (int) context.getResources().getDimension(R.dimen.player_width);
			int playerHeight = (int) context.getResources().getDimension(R.dimen.player_height);
			float playerAspectRaito = (float)playerHeight / (float)playerWidth;
			int resultPlayerWidth = screenWidth;
			int resultPlayerHeight = (int) (screenWidth * playerAspectRaito);
			
			PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(SHARED_MAIN_SCREEN_PLAYER_WIDTH, resultPlayerWidth)
				.putInt(SHARED_MAIN_SCREEN_PLAYER_HEIGHT, resultPlayerHeight)
				.commit();
			playerSize = new Vector2i(resultPlayerWidth, resultPlayerHeight);
		}
		return playerSize;
	}
	
	/**
	 * Returns width, height and top margin in x, y and the third component. Width scales by screen
	 * width over player_width, and height by the result player height over player_height.
	 */
	public static Vector3i getOrCalculatePlayerButtonSizeAndTopMarigin(Context context, boolean nocache) {
		Vector3i buttonSize = null;
		boolean needToCalculate = false;
		if(nocache){
			needToCalculate = true;
		} else {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			if(shared.contains(SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH) &&
					shared.contains(SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT) &&
					shared.contains(SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN)) {
				int width = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_BUTTON_WIDTH, 0);
				int height = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_BUTTON_HEIGHT, 0);
				int marigin = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_BUTTON_TOP_MARIGIN, 0);
				buttonSize = new Vector3i(width, height, marigin);
			} else {
				needToCalculate = true;
			}
		}
		if(needToCalculate) {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			int screenWidth = shared.getInt(SplashActivity.SHARED_SCREEN_WIDTH, 0);
			int playerWidth = (int) context.getResources().getDimension(R.dimen.player_width);
			int playerHeight = (int) context.getResources().getDimension(R.dimen.player_height);
			// Passing false reuses a stored player size, or computes and stores one if it is
			// missing.
			Vector2i resultPlayerSize = getOrCalcPlayerSize(context, false);
			float sizeChangesWidth = (float)screenWidth / playerWidth;
			float sizeChangesHeight = (float)resultPlayerSize.y / playerHeight;
			
			float buttonSizeWidth = context.getResources().getDimension(R.dimen.player_radio_button_width);
			float buttonSizeHeight =  context.getResources().getDimension(R.dimen.player_radio_button_height);
			
			float resultButtonSizeWidth = buttonSizeWidth * sizeChangesWidth;
			float resultButtonSizeHeight = buttonSizeHeight * sizeChangesHeight;
			int resultButtonWidth = (int) resultButtonSizeWidth;
			int resultButtonHeight = (int) resultButtonSizeHeight;
			
			float buttonTopMarigin = context.getResources().getDimension(R.dimen.player_radio_button_marigin_top);
			
			// Scales the distance to the button's center rather than its top edge, so the center
			// stays at the same fraction of the player height. For example, with player_height
			// 180, a 40px button and a 20px margin, the center sits at 40 (0.222). For a 607px
			// player the scaled height is 134 and the margin is 134.9 - 67.4, giving 67.
			float mariginToCenter = buttonTopMarigin + buttonSizeHeight / 2;
			float centerAspectRaito = mariginToCenter / (float)playerHeight;
			float reultMariginToCenter = resultPlayerSize.y * centerAspectRaito;
			float resultButtonTopMarigin = reultMariginToCenter - resultButtonSizeHeight / 2;
			
			buttonSize = new Vector3i(resultButtonWidth, resultButtonHeight, (int) resultButtonTopMarigin) ;
		}
		return buttonSize;
	}
	
	/**
	 * Same calculation as the player button method, but with the menu dimension resources and menu
	 * preference keys; it returns all three values despite its name.
	 */
	public static Vector3i getOrCalculatePlayerButtonMenuTopMarigin(Context context, boolean nocache){
		Vector3i buttonSize = null;
		boolean needToCalculate = false;
		if(nocache){
			needToCalculate = true;
		} else {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			if(shared.contains(SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH) &&
					shared.contains(SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT) &&
					shared.contains(SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN)) {
				int width = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_WIDTH, 0);
				int height = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_HEIGHT, 0);
				int marigin = shared.getInt(SHARED_MAIN_SCREEN_PLAYER_MENU_BUTTON_TOP_MARIGIN, 0);
				buttonSize = new Vector3i(width, height, marigin);
			} else {
				needToCalculate = true;
			}
		}
		if(needToCalculate) {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			int screenWidth = shared.getInt(SplashActivity.SHARED_SCREEN_WIDTH, 0);
			int playerWidth = (int) context.getResources().getDimension(R.dimen.player_width);
			int playerHeight = (int) context.getResources().getDimension(R.dimen.player_height);
			Vector2i resultPlayerSize = getOrCalcPlayerSize(context, false);
			float sizeChangesWidth = (float)screenWidth / playerWidth;
			float sizeChangesHeight = (float)resultPlayerSize.y / playerHeight;
			
			float buttonSizeWidth = context.getResources().getDimension(R.dimen.player_radio_menu_width);
			float buttonSizeHeight =  context.getResources().getDimension(R.dimen.player_radio_menu_height);
			
			float resultButtonSizeWidth = buttonSizeWidth * sizeChangesWidth;
			float resultButtonSizeHeight = buttonSizeHeight * sizeChangesHeight;
			int resultButtonWidth = (int) resultButtonSizeWidth;
			int resultButtonHeight = (int) resultButtonSizeHeight;
			
			float buttonTopMarigin = context.getResources().getDimension(R.dimen.player_radio_menu_marigin_top);
			
			float mariginToCenter = buttonTopMarigin + buttonSizeHeight / 2;
			float centerAspectRaito = mariginToCenter / (float)playerHeight;
			float reultMariginToCenter = resultPlayerSize.y * centerAspectRaito;
			float resultButtonTopMarigin = reultMariginToCenter - resultButtonSizeHeight / 2;
			
			buttonSize = new Vector3i(resultButtonWidth, resultButtonHeight, (int) resultButtonTopMarigin) ;
		}
		return buttonSize;
	}
	
	
	/**
	 * Recalculates the ad and player sizes, ignoring stored values, and the player button size
	 */
	public static void preCalculateAll(Context context, CurrentMaster currentMaster){
		// The player size is recomputed before the button step so that the button step's
		// getOrCalcPlayerSize(context, false) reads the fresh stored player size.
		getOrCalcAdViewSizes(currentMaster, context, true);
		getOrCalcPlayerSize(context, true);
		getOrCalculatePlayerButtonSizeAndTopMarigin(context, false);
	}
	
	/**
	 * Divides by display density; at density 2.0, 100px becomes 50dp, and dpToPx reverses this.
	 */
	public static float pxToDp(float px, Context context){
		return px / context.getResources().getDisplayMetrics().density;
	}
	
	public static float dpToPx(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
