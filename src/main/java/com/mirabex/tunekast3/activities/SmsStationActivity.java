/*
 * Composes a text message, shows how much room the current SMS part has left and how many parts
 * the text needs, and sends it from the device to the number in the launching intent. Typing
 * drives updateCharsLeft through a TextWatcher. The send button drives sendSms, which splits the
 * text, attaches one sent-report PendingIntent per part, passes everything to SmsManager and
 * closes the screen.
 */
package com.mirabex.tunekast3.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.DialogUtils;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * Writes a text message to the station's number and sends it directly. Every sent part is
 * reported by an "sms_sent" broadcast carrying the part count, which MainActivity turns into one
 * success or failure message.
 */
public class SmsStationActivity extends BaseActivity {

    /**
     * Extra key under which each sent report carries the total number of parts, so its receiver
     * knows how many reports belong to one message.
     */
    public static final String SMS_PARTS_COUNT = "sms_parts_count";

    /**
     * The station's number, as the menu item's next-screen url gives it.
     */
    private static final String SMS_NUMBER = "nxt_scrn_url";

    @InjectView(R.id.sms_text)
    private EditText smsText;

    @InjectView(R.id.chars_left)
    private TextView charsLeft;

    @InjectView(R.id.sms_send)
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_station);

        smsText.addTextChangedListener(new TextWatcher() {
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
        // Fills the counter once for the initial empty text, before any edit fires the watcher.
        updateCharsLeft();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
    }

    private void updateCharsLeft() {
        // {parts, characters used, characters left in the current part, character size}
        int[] length = SmsMessage.calculateLength(smsText.getText(), false);
        charsLeft.setText(getString(R.string.sms_characters, length[2], length[0]));
    }

    private void sendSms() {
        // The text is trimmed before sending, while the counter measures it untrimmed;
        // whitespace-only input counts as empty and sends nothing.
        String text = smsText.getText().toString().trim();
        if (text.length() == 0) {
            DialogUtils.showMessageBox(this, getString(R.string.sms_message_text_required));
            return;
        }
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(text);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        for (int i = 0; i < parts.size(); i++) {
            Intent sent = new Intent("sms_sent");
            sent.putExtra(SMS_PARTS_COUNT, parts.size());
            // Each part gets its own request code i; with one shared code, FLAG_UPDATE_CURRENT
            // would make every part reuse a single PendingIntent.
            sentIntents.add(PendingIntent.getBroadcast(this, i, sent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // There is no service centre address and there are no delivery intents, so only sent
        // reports come back; finish() runs right away without waiting for them.
        smsManager.sendMultipartTextMessage(getIntent().getStringExtra(SMS_NUMBER), null, parts, sentIntents, null);
        finish();
    }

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
