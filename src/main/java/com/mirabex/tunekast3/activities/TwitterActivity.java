/*
 * Shows a tweet draft prefilled from the share screen's track-name extra and counts down the
 * characters left against TWEET_MAX_LENGTH. On send it passes the plain text to whatever app
 * answers ACTION_SEND, then closes.
 */
package com.mirabex.tunekast3.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

/**
 * Tweet editor. The text comes ready from the share screen; sending hands it to the device's
 * sharing apps (ACTION_SEND), so no Twitter sign-in is needed here.
 */
public class TwitterActivity extends BaseActivity {

    /**
     * Twitter's message length; the counter shows what is left of it.
     */
    private static final int TWEET_MAX_LENGTH = 140;

    @InjectView(R.id.twitter_back_button)
    private Button backButton;

    @InjectView(R.id.twitter_options_button)
    private Button sendButton;

    @InjectView(R.id.twitter_text)
    private EditText tweetText;

    @InjectView(R.id.twitter_counter)
    private TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter);

        // The watcher is attached before setText, so filling in the draft already refreshes the
        // counter.
        tweetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCounter();
            }
        });
        tweetText.setText(getIntent().getStringExtra(ShareCodeActivity.TRACK_NAME_PARAMETER));
        updateCounter();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTweet();
            }
        });
    }

    private void updateCounter() {
        // No length filter is set, so the count can go negative: 150 characters shows -10, and
        // sending is still allowed.
        counter.setText(String.valueOf(TWEET_MAX_LENGTH - tweetText.length()));
    }

    private void sendTweet() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, tweetText.getText().toString());
        try {
            // When no app can take ACTION_SEND text, startActivity throws
            // ActivityNotFoundException; the screen then stays open with the draft intact.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogFactory.get().e(TwitterActivity.class, "No app to send the tweet", e);
            Toast.makeText(this, R.string.tweet_not_sent, Toast.LENGTH_LONG).show();
            return;
        }
        // tweet_sent appears once another app has been started; nothing here learns whether that
        // app posted the text.
        Toast.makeText(this, R.string.tweet_sent, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * No state is kept outside the text field, so the load, save and restore hooks do nothing.
     */
    @Override
    protected void onLoad() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onRestore() {

    }
}
