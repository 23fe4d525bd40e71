/*
 * Builds a horizontal strip of headline TextViews from a Ticker and slides it across the ticker
 * frame with an ObjectAnimator. initialize must run first because it inflates the layout that
 * holds the tape; setTickerAndReset then tears down any old tape and animator and builds new ones.
 * Every animation repeat calls reload, which fetches the feed in the background and passes only a
 * non-empty result to the listener. dispose stops everything and blocks later rebuilds and
 * deliveries.
 */
package com.mirabex.tunekast3.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;

/**
 * The ticker tape: the station's RSS headlines in one row, scrolling from right to left without
 * end. A tapped headline opens its link. Each time the tape has gone by once, the feed is fetched
 * again and the new Ticker is handed to the listener (MainActivity then calls
 * setTickerAndReset).
 */
public class TickerController {
	private static final float SPEED_DP_PER_SECOND = 50;

	private Activity activity;
	private HandlerWrapper handlerWrapper;
	private FrameLayout tickerFrame;
	private MirabexHttpUtils mirabexHttpUtils;
	private StationProfile stationProfile;
	private StationLoaderHelper.LoadCompleteListener onTickerReloaded;

	private FrameLayout tickerLayout;
	private LinearLayout tape;
	private ObjectAnimator animator;
	/**
	 * Set while a fetch is running, so repeats during a slow request do not start a second one.
	 */
	private boolean loading;
	/**
	 * Once dispose sets this, setTickerAndReset and reload do nothing and late results are
	 * dropped.
	 */
	private boolean disposed;

	public TickerController(Activity activity, HandlerWrapper handlerWrapper, FrameLayout tickerFrame,
			MirabexHttpUtils mirabexHttpUtils, StationProfile stationProfile,
			StationLoaderHelper.LoadCompleteListener onTickerReloaded) {
		this.activity = activity;
		this.handlerWrapper = handlerWrapper;
		this.tickerFrame = tickerFrame;
		this.mirabexHttpUtils = mirabexHttpUtils;
		this.stationProfile = stationProfile;
		this.onTickerReloaded = onTickerReloaded;
	}

	public void initialize(Ticker ticker) {
		tickerFrame.removeAllViews();
		LayoutInflater.from(activity).inflate(R.layout.ticker, tickerFrame, true);
		// tickerLayout must exist before setTickerAndReset runs, because that method adds the tape
		// into it.
		tickerLayout = (FrameLayout) tickerFrame.findViewById(R.id.ticker_layout);
		setTickerAndReset(ticker);
	}

	/**
	 * Rebuilds the tape from the ticker and starts it again from the right edge.
	 */
	public void setTickerAndReset(Ticker ticker) {
		if (disposed) {
			return;
		}
		stopTape();

		int height = (int) activity.getResources().getDimension(R.dimen.ticker_height);
		int margin = (int) activity.getResources().getDimension(R.dimen.ticker_margin);
		int interval = (int) activity.getResources().getDimension(R.dimen.ticker_text_interval);
		// The text fills the tape between its margins, but never grows past the limit.
		float textSize = Math.min(activity.getResources().getDimension(R.dimen.ticker_text_size_limit),
				height - 2 * margin);

		tape = new LinearLayout(activity);
		tape.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < ticker.getSize(); i++) {
			final RssItem item = ticker.getRssItem(i);
			// Items without a title are skipped; items without a link still show but do not
			// respond to taps.
			if (item == null || TextUtils.isEmpty(item.getTitle())) {
				continue;
			}
			TextView headline = new TextView(activity);
			headline.setText(item.getTitle());
			// The size is in pixels, as getDimension returns them: a height of 40 and a margin of
			// 5 give 30 px, unless the limit is smaller.
			headline.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			headline.setTextColor(0xFFFFFFFF);
			headline.setSingleLine(true);
			headline.setGravity(Gravity.CENTER_VERTICAL);
			// A left padding of interval puts a gap before every headline, the first one included.
			headline.setPadding(interval, 0, 0, 0);
			if (!TextUtils.isEmpty(item.getLink())) {
				headline.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, WebContentActivity.class);
						intent.putExtra(WebContentActivity.CONTENT_URL, item.getLink());
						intent.putExtra(WebContentActivity.CONTENT_TITLE, item.getTitle());
						MirabexAppUtils.openActivity(activity, WebContentActivity.class, intent);
					}
				});
			}
			tape.addView(headline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (tape.getChildCount() == 0) {
			// With no usable headline there is no tape and no animator, so reload is never
			// triggered either; the strip stays empty until setTickerAndReset is called again.
			return;
		}
		// The tape is not laid out yet, so it is measured here with unlimited width to get the
		// natural width of all its headlines together.
		tape.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		int tapeWidth = tape.getMeasuredWidth();
		// The tape is as wide as all its headlines; it sits under the edge shadows.
		tickerLayout.addView(tape, 0, new FrameLayout.LayoutParams(tapeWidth, ViewGroup.LayoutParams.MATCH_PARENT));

		// Before the frame has been laid out its width is 0, so the screen width is used instead.
		int frameWidth = tickerFrame.getWidth() > 0 ? tickerFrame.getWidth()
				: activity.getResources().getDisplayMetrics().widthPixels;
		float speed = SPEED_DP_PER_SECOND * activity.getResources().getDisplayMetrics().density;
		animator = ObjectAnimator.ofFloat(tape, View.TRANSLATION_X, frameWidth, -tapeWidth);
		animator.setInterpolator(new LinearInterpolator());
		// The duration keeps the speed constant: with a 1080 px frame, a 2000 px tape and density
		// 3 (150 px/s), one pass takes 3080 * 1000 / 150, about 20533 ms.
		animator.setDuration((long) ((frameWidth + tapeWidth) * 1000 / speed));
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationRepeat(Animator animation) {
				reload();
			}
		});
		animator.start();
	}

	private void reload() {
		if (loading || disposed) {
			return;
		}
		loading = true;
		mirabexHttpUtils.getTicker(stationProfile.getRssUrl(), handlerWrapper, new DataCallback<Ticker>() {
			@Override
			public void onReady(Ticker data) {
				loading = false;
				// An empty or missing result keeps the current tape scrolling; the disposed check
				// also avoids calling the listener that dispose has cleared.
				if (!disposed && data != null && data.getSize() > 0) {
					onTickerReloaded.onComplete(data);
				}
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				loading = false;
				LogFactory.get().e(TickerController.class, "can`t reload ticker, timeout.", exception);
			}

			@Override
			public void onError(Exception exception) {
				loading = false;
				LogFactory.get().e(TickerController.class, "can`t reload ticker, error.", exception);
			}
		}, stationProfile.getRssHeadlines());
	}

	private void stopTape() {
		if (animator != null) {
			// The listeners are removed first, so the cancelled animator can no longer call
			// reload.
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
		if (tape != null) {
			tickerLayout.removeView(tape);
			tape = null;
		}
	}

	public void dispose() {
		disposed = true;
		stopTape();
		tickerFrame.removeAllViews();
		onTickerReloaded = null;
	}
}
