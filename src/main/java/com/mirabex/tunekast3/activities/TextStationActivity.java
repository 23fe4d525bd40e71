/*
 * Posts a message and the sender's e-mail address to the url from the "contentUrl" extra. Typing
 * updates the remaining-character counter. The send button checks both fields, disables itself and
 * calls mirabexHttpUtils.sendText, whose callback enables the button again and shows either the
 * station's reply or a connection error. onRestore rebuilds the audio controller from the last
 * stored station profile when it has no setup.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * A message to the station with the sender's e-mail address, both required; the message is held to
 * MAX_MESSAGE_LENGTH characters and the characters left are shown. It is sent to the menu item's
 * url with MirabexHttpUtils.sendText, and the station's reply is shown.
 */
public class TextStationActivity extends BaseAdActivity {

	private static final int MAX_MESSAGE_LENGTH = 160;

	@InjectView(R.id.header_back_button)
	private Button headerBackButton;

	@InjectView(R.id.header_back_button_area)
	private View buttonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.sms_text)
	private EditText messageEditText;

	@InjectView(R.id.chars_left)
	private TextView charsLeftTextView;

	@InjectView(R.id.email_address)
	private EditText emailEditText;

	@InjectView(R.id.sms_send)
	private Button sendButton;

	private String contentUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_station);

		// The url the text is posted to; it is read once here and used by every send.
		contentUrl = getIntent().getStringExtra("contentUrl");
		String title = getIntent().getStringExtra("nxt_scrn_title");
		// Falls back to the generic screen title when the intent carries no title or an empty one.
		titleTextView.setText(TextUtils.isEmpty(title) ? getString(R.string.text_station_title) : title);

		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		expandTouchArea(buttonArea, headerBackButton);

		// The filter caps input at MAX_MESSAGE_LENGTH, so the counter never drops below zero: 25
		// characters typed shows 135 left.
		messageEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_MESSAGE_LENGTH) });
		messageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCharsLeft();
			}
		});
		updateCharsLeft();

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		// Initializes the audio controller again only when it reports no setup, using the streams,
		// preroll and breaking-news urls of the station profile stored under the last-station key.
		if (!audioUiController.isInited()) {
			StationProfile stationProfile = storageDAO.restoreDataFromTempWithParam(StationProfile.class,
					StationLoaderHelper.getLastStationProfileKey(this), false);
			audioUiController.initialize(getApplicationContext(), stationProfile.getStreamUrls(),
					stationProfile.getPrerollAudioUrl(), stationProfile.getBreakingNewsUrl());
		}
	}

	private void updateCharsLeft() {
		// Counts the raw field, spaces included, although sendText trims them before sending.
		charsLeftTextView.setText(getString(R.string.text_characters, MAX_MESSAGE_LENGTH - messageEditText.length()));
	}

	private void sendText() {
		String message = messageEditText.getText().toString().trim();
		String email = emailEditText.getText().toString().trim();
		// The message is checked before the address, so with both empty only the message prompt
		// appears.
		if (message.length() == 0) {
			DialogUtils.showMessageBox(this, getString(R.string.text_message_text_required));
			return;
		}
		if (email.length() == 0) {
			DialogUtils.showMessageBox(this, getString(R.string.text_email_required));
			return;
		}

		// The button is disabled while the request runs, so a second tap cannot post the same text
		// again; every callback branch enables it again.
		sendButton.setEnabled(false);
		mirabexHttpUtils.sendText(contentUrl, message, email, handlerWrapper, new DataCallback<TextStation>() {

			@Override
			public void onReady(TextStation data) {
				sendButton.setEnabled(true);
				// "1": the station took the message, so it is not sent twice.
				if ("1".equals(data.getStatus())) {
					messageEditText.setText("");
				}
				// The station's own reply is shown whether or not it accepted the text.
				DialogUtils.showMessageBox(TextStationActivity.this, data.getMessage());
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				LogFactory.get().e(TextStationActivity.class, "sendText - timeout exception", exception);
				sendButton.setEnabled(true);
				Toast.makeText(TextStationActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(Exception exception) {
				LogFactory.get().e(TextStationActivity.class, "sendText error", exception);
				sendButton.setEnabled(true);
				Toast.makeText(TextStationActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
