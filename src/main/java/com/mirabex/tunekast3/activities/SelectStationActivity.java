/*
 * Lists the stations passed in as SelectMultistationParameters and hands the choice back through
 * the activity result. The header loads the master station logo, whose url and checksum are kept
 * in preferences, through ImageLoader and posts the decoded bitmap to the handler. Every exit sets
 * a result intent whose action names what happened; only a station pick uses a result code other
 * than RESULT_CANCELED.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.URLEncoder;
import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * The stations of one genre or city, opened by MultistationActivity with request code 100. A
 * picked row returns its station id as the result code with action "select"; the "now playing"
 * button returns action "now"; back returns action "back".
 */
public class SelectStationActivity extends BaseAdActivity {

	@InjectView(R.id.select_station_logo)
	private ImageView headerLogo;
	@InjectView(R.id.select_station_back)
	private Button buttonBack;
	@InjectView(R.id.select_station_now)
	private Button buttonNow;
	@InjectView(R.id.select_station_label)
	private TextView headerLabel;
	@InjectView(R.id.select_station_list)
	private ListView stationList;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_station_layout);
		Intent intent = getIntent();
		boolean isFirst = intent.getBooleanExtra("is_first", false);
		headerLabel.setText(intent.getStringExtra("name"));

		String logoUrl = preferences.getString("MASTER_STATION_ICON_URL", "");
		String logoMD5 = preferences.getString("MASTER_STATION_ICON_MD5", "");
		// The logo is loaded only when both the url and the checksum are stored.
		if ((!TextUtils.isEmpty(logoUrl)) && (!TextUtils.isEmpty(logoMD5))) {
			imageLoader.asyncLoadImage(logoUrl, URLEncoder.encode(logoUrl), logoMD5, true,
					new ImageLoader.LoadedCallback() {
						@Override
						public void loaded(ImageLoader.ImageLoaderResult imageLoaderResult) {
							if (imageLoaderResult != null) {
								// Decoding happens in the callback; only setting the bitmap is
								// posted to the handler.
								final Bitmap logoImage = BitmapFactory.decodeByteArray(
										imageLoaderResult.getRawImage(), 0,
										imageLoaderResult.getRawImage().length);
								handlerWrapper.post(new Runnable() {
									@Override
									public void run() {
										headerLogo.setImageBitmap(logoImage);
									}
								});
							} else {
								LogFactory.get().e(SelectStationActivity.class, "Header Logo image not loaded");
							}
						}
					}, handlerWrapper.getHandler());
		}

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED with action "back" lets the caller tell this exit apart from a
				// pick or "now".
				setResult(Activity.RESULT_CANCELED, new Intent("back"));
				finish();
			}
		});
		// Nothing plays yet on first run, so there is nothing to go back to.
		if (isFirst) {
			buttonNow.setVisibility(View.GONE);
		} else {
			buttonNow.setVisibility(View.VISIBLE);
			buttonNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED, new Intent("now"));
					finish();
				}
			});
		}

		SelectMultistationParameters parameters = (SelectMultistationParameters) getSerializableData(
				SelectMultistationParameters.class.getSimpleName());
		ArrayList<MultistationItem> stations = new ArrayList<MultistationItem>();
		// Missing parameters or items give an empty list, so the adapter never gets null.
		if (parameters != null && parameters.getItems() != null) {
			stations = parameters.getItems();
		}
		StationListAdapter adapter = new StationListAdapter(this, R.layout.select_station_item, stations);
		// Row clicks go to stationOnClick, and the adapter loads row images through the shared
		// image cache.
		adapter.setProperties(handlerWrapper, getLayoutInflater(), stationOnClick, atlasCache);
		stationList.setAdapter(adapter);
	}

	/**
	 * The picked station's id goes back as the result code.
	 */
	private View.OnClickListener stationOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each row view carries a ViewHolder as its tag, and a view without one is ignored;
			// the caller reads the station id from resultCode.
			StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
			if (holder != null) {
				setResult(holder.stationId, new Intent("select"));
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The result is set before super, which finishes the activity, so the caller gets "back".
		setResult(Activity.RESULT_CANCELED, new Intent("back"));
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (headerLogo != null) {
			// The logo bitmap is detached from the view before the activity is destroyed.
			headerLogo.setImageBitmap(null);
		}
		super.onDestroy();
	}
}
