/*
 * Presents a sharing panel for a track, station or podcast episode that slides open and then hands
 * the content to one of three channels. onCreate reads every text and flag from Intent extras into
 * fields. The three button handlers build their messages from those fields, picking podcast or
 * song string resources by isPodcast. The Facebook path opens a feed dialog through the shared
 * static client, the Twitter path starts TwitterActivity with the composed text, and the email
 * path fires an ACTION_SEND chooser. Closing runs a slide-out animation whose end asks the parent
 * BaseExtendedActivity to pop this activity, and closePressed keeps that from running twice.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.facebook.SampleDialogListener;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.facebook.android.Facebook;
import com.google.inject.Inject;

public class ShareCodeActivity extends AnimatedOpenActivity implements
        ResponsibleForClose {

    /**
     * Set when the first close starts, so later Cancel taps are ignored and the close animation
     * and its pop run only once.
     */
    private boolean closePressed;

    private boolean needButton = false;

    /**
     * Chooses between the podcast and the song string resources in all three share handlers; it is
     * false when the extra is absent.
     */
    private boolean isPodcast = false;

    /**
     * The link placed in every share message, and also the link of the Facebook feed post.
     */
    private String urlForBrowser;

    private String trackName;

    private String stationName;

    /**
     * May be null from the intent. The Facebook handler replaces an empty value with the
     * defaultLogoUrl config property and keeps it in this field, so later taps reuse the fallback.
     */
    private String logoUrl;

    private String titleOfShare;

    @Inject
    private Config config;

    /**
     * Holds this activity so the email handler can start its chooser from inside the anonymous
     * listener.
     */
    private Context context;

    /**
     * Intent extra keys read in onCreate. TRACK_NAME_PARAMETER is also reused as the key that
     * carries the finished tweet text to TwitterActivity.
     */
    public static final String TRACK_NAME_PARAMETER = "track_name_parameter";
    public static final String STATION_NAME_PARAMETER = "station_name_parameter";
    public static final String URL_FOR_SHARE = "share url";
    public static final String LOGO_URL = "logo_url";
    public static final String TYPE_TITLE_OF_SHARE = "Title of share";
    public static final String NEED_OPEN_BROWSER_BUTTON = "need open browser button";
    public static final String IS_PODCAST = "is_podcast";
    public static final String TYPE_OF_SUBJECT = "Subject for email";
    public static final int TYPE_STATION = 1;
    public static final int TYPE_PODCAST = 2;
    public static final int TYPE_SONG = 3;
    /**
     * One Facebook client held statically and shared by every instance; the Facebook handler opens
     * its feed dialog through it.
     */
    public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    private View layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.share_code_main);

        // trackName may stay null, while stationName is turned into an empty string below, so the
        // podcast formats that insert it never receive null.
        trackName = getIntent().getStringExtra(TRACK_NAME_PARAMETER);
        stationName = getIntent().getStringExtra(STATION_NAME_PARAMETER);

        if (stationName == null) {
            stationName = "";
        }

        urlForBrowser = getIntent().getStringExtra(URL_FOR_SHARE);
        logoUrl = getIntent().getStringExtra(LOGO_URL);
        titleOfShare = getIntent().getStringExtra(TYPE_TITLE_OF_SHARE);
        needButton = getIntent().getBooleanExtra(NEED_OPEN_BROWSER_BUTTON,
                false);
        isPodcast = getIntent().getBooleanExtra(IS_PODCAST, false);

        // Cancel goes through closeActivity so it gets the slide-out animation instead of being
        // popped at once.
        Button back = (Button) findViewById(R.id.Cancel);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity();
            }
        });

        Button facebook = (Button) findViewById(R.id.Facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Bundle parameters = new Bundle();
                
                parameters.putString("link", urlForBrowser);

                // Fallback order is the intent's logo, then the config property. If both are empty
                // an error is logged, but the feed still posts with that empty picture.
                if (StringUtils.isEmpty(logoUrl)) {
                    logoUrl = config.getProperty("defaultLogoUrl");
                }
                
                if (StringUtils.isEmpty(logoUrl)) {
                    LogFactory.get().e(ShareCodeActivity.class, "defaultLogoUrl is missing!");
                }
                
                parameters.putString("picture", logoUrl);
                
                // Podcasts name the feed post after the station and songs after the track; for
                // example, a song share formats fb_share_subject_message with trackName alone.
                String name = "";
                if (isPodcast) {
                	name = getString(R.string.podcast_fb_share_subject_message, stationName);
                } else {
                	name = getString(R.string.fb_share_subject_message, trackName);
                }
                
                parameters.putString("name", name);
                parameters.putString("caption", "");
                
                String description = "";
                if (isPodcast) {
                	description = getString(R.string.podcast_fb_share_content_message, 
                			trackName, stationName, urlForBrowser);
                } else {
                	description = getString(R.string.fb_share_content_message, trackName, 
                			urlForBrowser);
                }
                
                parameters.putString("description", description);

                // The dialog is requested before this activity is popped from the parent, so it is
                // anchored to this activity at the moment of the call.
                ShareCodeActivity.facebook.dialog(ShareCodeActivity.this, "feed", parameters,
                        new SampleDialogListener());

                omnitureHelper.onShared(ShareCodeActivity.this);

                ((BaseExtendedActivity) getParent()).popActivity();
            }
        });

        Button twitter = (Button) findViewById(R.id.Twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(ShareCodeActivity.this, TwitterActivity.class);
                // Podcast tweets carry the track, the station and the link, while song tweets
                // carry only the track and the link.
                String messageForSharing = "";
                if (isPodcast) {
                	messageForSharing = getString(R.string.podcast_twitter_share_message, trackName, stationName, urlForBrowser);
                } else {
                	messageForSharing = getString(R.string.twitter_share_message, trackName, urlForBrowser);
                }
                intent.putExtra(TRACK_NAME_PARAMETER, messageForSharing);
                startActivity(intent);

                omnitureHelper.onShared(ShareCodeActivity.this);

                ((BaseExtendedActivity) getParent()).popActivity();
            }
        });

        Button email = (Button) findViewById(R.id.Email);
        email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plain text with a recipient list holding one empty string, so the chosen mail
                // app opens without a filled-in address.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { "" });

                String subject = "";
                if (isPodcast) {
                	subject = getString(R.string.podcast_email_share_subject_message, stationName);
                } else {
                	subject = getString(R.string.email_share_subject_message, trackName);
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                		subject);
                
                String message = "";
                if (isPodcast) {
                	message = getString(R.string.podcast_email_share_content_message, trackName, stationName, urlForBrowser);
                } else {
                	// The song body holds only the link, while the podcast body also names the
                	// track and the station.
                	message = getString(R.string.email_share_content_message, urlForBrowser);
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                		message);

                context.startActivity(Intent.createChooser(emailIntent,
                        "Send mail..."));

                // Unlike the other two handlers, email leaves this panel open after the chooser
                // starts.
                omnitureHelper.onShared(ShareCodeActivity.this);

            }
        });

        // The open animation is posted rather than started inline, so it runs after onCreate
        // returns and the content view is in place.
        handlerWrapper.post(new Runnable() {
            public void run() {
                getShareOpenAnimationChain().startAnimation();
            }
        });

    }

    /**
     * Calls resumeNotSound in place of the base resume behaviour.
     */
    @Override
    protected void resume() {
        resumeNotSound();
    }

    /**
     * Finds the content view once and caches it for both animation chains.
     */
    private View getLayout() {
        if (layout == null) {
            layout = (LinearLayout) findViewById(R.id.content);
        }
        return layout;
    }

    private AnimationsChain getShareOpenAnimationChain() {
        return getSlidingOpenAnimationChain(
                getLayout(), new AnimationEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The content is made visible only when the slide-in completes.
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                    }
                });
    }

    private AnimationsChain getShareCloseAnimationChain() {
        return getSlidingCloseAnimationChain(
                getLayout(), new AnimationEndAdapter() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);
                    }

                    // Popping at the end of the slide-out, not at its start, lets the close
                    // animation play out fully before the activity leaves.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((BaseExtendedActivity) getParent()).popActivity();
                    }
                });
    }

    @Override
    public void closeActivity() {
        // Closing is one-way: closePressed is never reset, so every call after the first does
        // nothing.
        if (!closePressed) {
            closePressed = true;
            getShareCloseAnimationChain().startAnimation();
        }
    }
}
