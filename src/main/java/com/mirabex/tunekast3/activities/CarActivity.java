/*
 * Runs a full-screen car-mode screen that shows a playback status label, toggles radio play and
 * pause on a tap, changes volume on a horizontal drag, and slides itself open and closed. The
 * status is first read from the controller's current UI state at creation, then kept current by
 * broadcasts from a receiver registered right after that read and unregistered in onDestroy. View
 * sizes are scaled from a width: first the intent extra or display width, then the measured layout
 * width once the open animation ends. Closing runs a slide-out animation once, whose end pops this
 * activity from its parent, and finishing broadcasts that car mode closed.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose
{
	@InjectView(R.id.car_mode_exit)
	private View exitButton;//Exit button for backing to simple mode
	@InjectView(R.id.car_mode_background)
	private View backgroundImage;
	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;

	/**
	 * Set on the first close request and never cleared, so later taps cannot start a second close
	 * animation.
	 */
	private boolean closePressed;

	private RelativeLayout rootLayout;//Root layout for car activity, it has animation

	@Inject
	private AudioServiceController controller;
	@Inject
	private StorageDAO storageDAO;

	/**
	 * Width last passed to setupSizes; onScroll divides drag distances by it.
	 */
	private float screenWidth;
	private GestureDetector detector;

	/**
	 * Maps each audio broadcast to one of three label states: buffering and ResumeEpisode show
	 * connecting, PlayRadio and PlayEpisode show playing, and pause or stop actions show stopped.
	 * ReconnectedStream only shows a toast and leaves the label as it was.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			if ("AudioUiController.BufferingRadio".equals(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
			}
			else if ("AudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
			}
			else if ("AudioUiController.BufferingEpisodePercent".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
			}
			else if ("AudioUiController.PlayRadio".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_playing);
			}
			else if ("AudioUiController.PauseRadio".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_stopped);
			}
			else if ("AudioUiController.PlayEpisode".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_playing);
			}
			else if ("AudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_connecting);
			}
			else if ("AudioUiController.PauseEpisode".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_stopped);
			}
			else if ("AudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction))
			{
				changeStatus(R.string.car_mode_status_stopped);
			}
			else if ("AudioUiController.ReconnectedStream".equalsIgnoreCase(intentAction))
			{
				CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
			}
		}
	};

	/**
	 * Lists the same ten actions the receiver handles, so no other broadcast reaches it.
	 */
	private IntentFilter getIntentFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("AudioUiController.BufferingEpisode");
		filter.addAction("AudioUiController.BufferingEpisodePercent");
		filter.addAction("AudioUiController.BufferingRadio");
		filter.addAction("AudioUiController.PlayEpisode");
		filter.addAction("AudioUiController.PlayRadio");
		filter.addAction("AudioUiController.PauseEpisode");
		filter.addAction("AudioUiController.PauseRadio");
		filter.addAction("AudioUiController.ResumeEpisode");
		filter.addAction("AudioUiController.StoppedEpisode");
		filter.addAction("AudioUiController.ReconnectedStream");
		return filter;
	}
	/**
	 * The text is set inside a Runnable posted through the inherited handlerWrapper, so it changes
	 * when that handler runs it, not during this call.
	 */
	private void changeStatus(final int stringId)
	{
		handlerWrapper.post(new Runnable()
		{

			@Override
			public void run()
			{
				playStatusLabel.setText(stringId);
			}
		});
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.car_mode_activity);

		// Uses the width passed by the launching screen if present, otherwise the display width in
		// pixels.
		int width = getIntent().getIntExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);

		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeActivity();
			}
		});

		detector = new GestureDetector(new CustomGestureDetector());

		// The detector sees every touch on the background, and returning false leaves the view's
		// own touch handling in place.
		backgroundImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				detector.onTouchEvent(event);
				return false;
			}
		});


		// Posted so the slide-in animation starts after onCreate has finished setting up the
		// views.
		handlerWrapper.post(new Runnable()
		{
			@Override
			public void run()
			{
				getCarOpenAnimationChain().startAnimation();
			}
		});
		setupAudioStatusBar();

		// Sizes views from the initial width now; the open animation's end handler sizes them
		// again from the measured layout width.
		setupSizes(width);

	}

	/**
	 * Sets the label from the controller's state before listening, so a broadcast that arrives
	 * afterwards overrides it. No service gives stopped, an empty state gives connecting, and a
	 * state not named here falls to stopped.
	 */
	private void setupAudioStatusBar()
	{
		if (!controller.getRawIsMediaServiceAvalable())
		{
			changeStatus(R.string.car_mode_status_stopped);
		}
		else
		{
			String state = controller.getCurrentUiState();
			if (TextUtils.isEmpty(state))
			{
				changeStatus(R.string.car_mode_status_connecting);
			}
			else
			{

				if ("AudioUiController.BufferingRadio".equals(state) || "AudioUiController.BufferingEpisode".equals(state) ||
						"AudioUiController.BufferingEpisodePercent".equals(state) || "AudioUiController.ResumeEpisode".equals(state))
				{
					changeStatus(R.string.car_mode_status_connecting);
				}
				else
				{

					if ("AudioUiController.PlayRadio".equals(state) || "AudioUiController.PlayEpisode".equals(state))
					{
						changeStatus(R.string.car_mode_status_playing);
					}
					else
					{

						if ("AudioUiController.PauseRadio".equals(state) || "AudioUiController.PauseEpisode".equals(state) ||
								"AudioUiController.StoppedEpisode".equals(state) || "AudioUiController.ReconnectedStream".equals(state))
						{
							changeStatus(R.string.car_mode_status_stopped);
						}
						else
						{
							changeStatus(R.string.car_mode_status_stopped);
						}
					}
				}
			}
		}

		// Registered here rather than in onResume, so it stays registered until onDestroy.
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}

	/**
	 * Looks the root layout up once and caches it; onDestroy clears the cache.
	 */
	private RelativeLayout getLayout()
	{
		if (rootLayout == null)
		{
			rootLayout = (RelativeLayout) findViewById(R.id.car_mode_root);
		}
		return rootLayout;
	}
	private AnimationsChain getCarOpenAnimationChain()
	{
		return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Shows the layout at the end of the slide-in, then resizes views from its real
				// measured width.
				getLayout().setVisibility(View.VISIBLE);
				setupSizes(getLayout().getMeasuredWidth());
			}
		});
	}

	/**
	 * Each view keeps its share of the default design width and its own aspect ratio. For example,
	 * an exit button of 200 by 100 on a default width of 800 gives ratio 0.25 and aspect 0.5, so a
	 * width of 1080 yields 270 by 135, truncated to int.
	 */
	private void setupSizes(float width)
	{
		float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);
		screenWidth = width;

		//Setting up exit button ( back to phone app button ) size.
		float widthOfExitButton = getResources().getDimension(R.dimen.car_mode_exit_width);
		float heightOfExitButton = getResources().getDimension(R.dimen.car_mode_exit_height);
		float aspectRatio = heightOfExitButton / widthOfExitButton;
		float ratio = widthOfExitButton / defaultWidth;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
		float scaledWidth = ratio * width;
		float scaledHeight = scaledWidth * aspectRatio;
		params.width = (int) (scaledWidth);
		params.height = (int) scaledHeight;
		exitButton.setLayoutParams(params);

		//Setting up icons panel height
		RelativeLayout iconsPanel = (RelativeLayout) findViewById(R.id.car_mode_background_icons);
		float heightOfPanel = getResources().getDimension(R.dimen.car_mode_icons_height);
		float widthOfPanel = getResources().getDimension(R.dimen.car_mode_default_width);
		// The panel width and the default width come from the same dimension, so this ratio is 1
		// and the height becomes width times icons height over default width, e.g. 1080 × 200 /
		// 800 = 270.
		ratio = widthOfPanel /defaultWidth;
		aspectRatio = heightOfPanel / widthOfPanel;
		params = (RelativeLayout.LayoutParams) iconsPanel.getLayoutParams();
		params.height = (int) (ratio * width * aspectRatio);
		iconsPanel.setLayoutParams(params);

		//Setting up play image size
		ImageView playImage = (ImageView) findViewById(R.id.car_mode_background_play);
		float widthOfPlayImage = getResources().getDimension(R.dimen.car_mode_play_width);
		float heightOfPlayImage = getResources().getDimension(R.dimen.car_mode_play_height);
		aspectRatio = heightOfPlayImage / widthOfPlayImage;
		ratio = widthOfPlayImage/ defaultWidth;
		params = (RelativeLayout.LayoutParams) playImage.getLayoutParams();
		scaledWidth = ratio * width;
		scaledHeight = scaledWidth * aspectRatio;
		params.width = (int) (scaledWidth);
		params.height = (int) scaledHeight;
		playImage.setLayoutParams(params);

		//Setting up volume image size
		ImageView volumeImage = (ImageView) findViewById(R.id.car_mode_background_volume);
		float volumeImageWidth = getResources().getDimension(R.dimen.car_mode_volume_width);
		float volumeImageHeight = getResources().getDimension(R.dimen.car_mode_volume_height);
		aspectRatio = volumeImageHeight / volumeImageWidth;
		ratio = volumeImageWidth / defaultWidth;
		params = (RelativeLayout.LayoutParams) volumeImage.getLayoutParams();
		scaledWidth = ratio * width;
		scaledHeight = scaledWidth * aspectRatio;
		params.width = (int) (scaledWidth);
		params.height = (int) scaledHeight;
		volumeImage.setLayoutParams(params);

	}

	@Override
	protected void onPause()
	{
		// Broadcasts only when the activity is really ending, not on an ordinary pause.
		if (isFinishing())
		{
			Intent intent = new Intent();
			intent.setAction("com.tunekast3.actionCarModeClosed");
			intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
			getApplicationContext().sendBroadcast(intent);
		}
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	private AnimationsChain getCarCloseAnimationChain()
	{
		return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				super.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});
	}

	@Override
	public void closeActivity()
	{
		if(!closePressed)
		{
			closePressed = true;
			getCarCloseAnimationChain().startAnimation();
		}
	}

	/**
	 * Turns background gestures into player controls: a drag changes volume and a single tap
	 * toggles the radio.
	 */
	private class CustomGestureDetector implements GestureDetector.OnGestureListener
	{
		// The part of a volume step that this drag's events have moved but not yet applied.
		private float volumeRest;

		@Override
		public boolean onDown(MotionEvent event)
		{
			// Clears the leftover fraction at the start of each touch so one drag's remainder does
			// not carry into the next.
			volumeRest = 0;
			return false;
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event)
		{
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
		{
			// GestureDetector gives distanceX as previous minus current X, so dragging right
			// yields a negative distance and this fraction becomes positive, raising the volume.
			final float dragFraction = -(distanceX / screenWidth);
			int volume = controller.getVolume();
			// The fraction scales the full volume range; whole steps are applied and the rest is
			// kept for the next event. For example, 108 px on a 1080 px width with max volume 15
			// gives 0.1 * 15 = 1.5, which adds 1 and keeps 0.5, so small moves add up.
			final float change = volumeRest + dragFraction * controller.getMaxVolume();
			volume = volume + (int)change;
			// The cast truncates toward zero, so a leftward change of -1.5 lowers the volume by 1
			// and keeps -0.5 for the next event.
			volumeRest = change - (int)change;
			LogFactory.get().i(CarActivity.class, "Volume changed, on: " + dragFraction + ", now:" + volume);
			controller.setVolume(volume);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			// Chooses the action from the controller's current playing state, so each tap flips
			// it.
			if(controller.isRadioPlaying())
			{
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
			}
			else
			{
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}
			return false;
		}
	}

	/**
	 * Unregisters the receiver registered in setupAudioStatusBar and drops the cached layout
	 * before the activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		rootLayout = null;
		audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}


}
