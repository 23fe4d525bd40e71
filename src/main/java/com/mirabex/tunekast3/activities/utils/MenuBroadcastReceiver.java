/*
 * Routes menu-selection broadcasts to screens. onReceive reads the menu label from the
 * "com.tunekast3.menuItemExtras" extra and walks a fixed chain of case-insensitive comparisons.
 * Each branch either builds an Intent for a screen, opens the dialer or SMS composer, or delegates
 * to the held MainActivity. The target URL and title arrive in "nxt_scrn_url" and "nxt_scrn_title"
 * and are copied into the keys each screen reads. Station name, sharing URL and logo come from the
 * activity's station profile. Labels matching no branch fall through to a web screen picked by the
 * "view_type" extra.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.CarActivity;
import com.mirabex.tunekast3.activities.DownloadsActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.PodcastActivity;
import com.mirabex.tunekast3.activities.ScheduleActivity;
import com.mirabex.tunekast3.activities.ShareCodeActivity;
import com.mirabex.tunekast3.activities.TextStationActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.TunekastReceiver;

/**
 * Handles selections of menu items and opens the matching screen.
 *
 */
public class MenuBroadcastReceiver extends TunekastReceiver {

    /** The activity. */
    private MainActivity activity;

    /** The omniture helper. */
    private OmnitureHelper omnitureHelper;

    /**
     * Instantiates a new menu broadcast receiver.
     *
     * @param activity
     *            the activity
     * @param omnitureHelper
     *            the omniture helper
     */
    public MenuBroadcastReceiver(MainActivity activity, OmnitureHelper omnitureHelper) {
        // Most branches read the station profile or call navigation methods on this activity, so
        // it is kept for the receiver's whole lifetime.
        this.activity = activity;
        // Only the call and SMS branches use this, always from a Runnable posted to the activity's
        // handler.
        this.omnitureHelper = omnitureHelper;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The label chooses the branch, and every comparison below ignores case, so "playlist" and
        // "PLAYLIST" both open the playlist screen.
        String menuItem = intent.getStringExtra("com.tunekast3.menuItemExtras");
        // Both labels open the same PlaylistActivity with the same extras; only the analytics
        // event sent differs.
        if (menuItem.equalsIgnoreCase("Playlist") || menuItem.equalsIgnoreCase("Most Played")) {
            if (menuItem.equalsIgnoreCase("Playlist"))
                GoogleAnalytics.sendEvent(context, "playlistRecentlyPlayed_android");
            if (menuItem.equalsIgnoreCase("Most Played"))
                GoogleAnalytics.sendEvent(context, "playlistMostPopular_android");
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, PlaylistActivity.class);
            screenIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            screenIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            // The playlist screen gets the station's display name alongside the forwarded URL and
            // title.
            screenIntent.putExtra("station_name", activity.getStationProfile().getDisplayStationName());
            MirabexAppUtils.openActivity(context, PlaylistActivity.class, screenIntent);
        } else if (menuItem.equalsIgnoreCase("Podcasts")) {
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, PodcastActivity.class);
            screenIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            screenIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            // Podcasts and Videos share PodcastActivity, and this flag is the only extra that
            // tells them apart (false here, true in the Videos branch).
            screenIntent.putExtra("isVideo", false);
            screenIntent.putExtra("share_name", activity.getStationProfile().getDisplayStationName());
            screenIntent.putExtra("share_url", activity.getStationProfile().getAppSharingUrl());
            MirabexAppUtils.openActivity(context, PodcastActivity.class, screenIntent);
            GoogleAnalytics.sendEvent(context, "podcasts_android");
        } else if (menuItem.equalsIgnoreCase("Videos")) {
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, PodcastActivity.class);
            screenIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            screenIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            screenIntent.putExtra("isVideo", true);
            screenIntent.putExtra("share_name", activity.getStationProfile().getDisplayStationName());
            screenIntent.putExtra("share_url", activity.getStationProfile().getAppSharingUrl());
            MirabexAppUtils.openActivity(context, PodcastActivity.class, screenIntent);
            GoogleAnalytics.sendEvent(context, "videos_android");
        } else if (menuItem.equalsIgnoreCase("Schedule")) {
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, ScheduleActivity.class);
            screenIntent.putExtra("nxt_scrn_url", intent.getStringExtra("nxt_scrn_url"));
            screenIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, ScheduleActivity.class, screenIntent);
            GoogleAnalytics.sendEvent(context, "scheduleStation_android");
        } else if (menuItem.equalsIgnoreCase("Twitter") || menuItem.equalsIgnoreCase("Tweets")) {
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, WebContentActivity.class);
            screenIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
            screenIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, WebContentActivity.class, screenIntent);
            GoogleAnalytics.sendEvent(context, "twitter_android");
        } else if (menuItem.equalsIgnoreCase("Facebook") || menuItem.equalsIgnoreCase("FB")) {
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, WebContentActivity.class);
            screenIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
            screenIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, WebContentActivity.class, screenIntent);
            GoogleAnalytics.sendEvent(context, "facebook_android");
        } else if (menuItem.equalsIgnoreCase("Alarm")) {
            // Alarm, Stations and Exit carry no extras and are handled entirely by MainActivity.
            activity.openAlarmSetup(context);
        } else if (menuItem.equalsIgnoreCase("Stations")) {
            activity.openMultiStations(context);
        } else if (menuItem.equalsIgnoreCase("Exit")) {
            activity.showExitDialog();
        } else if (menuItem.equalsIgnoreCase("call station")) {
            // The dial intent is only sent when the device reports the telephony feature;
            // otherwise a dismiss-only dialog is shown instead.
            boolean canMakeCalls = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            if (canMakeCalls) {
                // The number may arrive with an sms or tel scheme. Each prefix is stripped after a
                // trim, with the colon form checked first so "tel:" goes in one step. Example: "
                // tel: 555 " trims to "tel: 555", loses "tel:" to " 555", then trims to "555".
                String phoneNumber = intent.getStringExtra("nxt_scrn_url");
                phoneNumber = phoneNumber.trim();
                if (phoneNumber.startsWith("sms:"))
                    phoneNumber = phoneNumber.substring(4);

                phoneNumber = phoneNumber.trim();
                if (phoneNumber.startsWith("sms"))
                    phoneNumber = phoneNumber.substring(3);

                phoneNumber = phoneNumber.trim();
                if (phoneNumber.startsWith("tel:"))
                    phoneNumber = phoneNumber.substring(4);

                phoneNumber = phoneNumber.trim();
                if (phoneNumber.startsWith("tel"))
                    phoneNumber = phoneNumber.substring(3);

                // The cleaned number is rebuilt into a "tel:" URI, so a single scheme prefix is
                // always present whatever form it arrived in.
                Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("tel:" + phoneNumber));
                context.startActivity(callIntent);

                // The call is tracked after the dial activity has been started, and runs later on
                // the activity's handler rather than inside onReceive.
                activity.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        omnitureHelper.onCall(activity);
                    }
                });
            } else {
                // The button's listener is empty, so pressing it only closes the dialog.
                new AlertDialog.Builder(context).setMessage(
                        context.getString(R.string.call_device_not_supperted))
                        .setCancelable(true).setPositiveButton(R.string.sms_ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).show();
            }
        } else if (menuItem.equalsIgnoreCase("sms station")) {
            // Same prefix stripping as the call branch, with a final trim so input like "sms 555"
            // ends as "555" rather than " 555".
            String phoneNumber = intent.getStringExtra("nxt_scrn_url");
            phoneNumber = phoneNumber.trim();
            if (phoneNumber.startsWith("sms:"))
                phoneNumber = phoneNumber.substring(4);

            phoneNumber = phoneNumber.trim();
            if (phoneNumber.startsWith("sms"))
                phoneNumber = phoneNumber.substring(3);

            phoneNumber = phoneNumber.trim();
            if (phoneNumber.startsWith("tel:"))
                phoneNumber = phoneNumber.substring(4);

            phoneNumber = phoneNumber.trim();
            if (phoneNumber.startsWith("tel"))
                phoneNumber = phoneNumber.substring(3);

            phoneNumber = phoneNumber.trim();
            // ACTION_SENDTO with an "smsto:" URI addresses a text message to the number, and the
            // extras ask for an empty body in compose mode.
            String uri = "smsto:" + phoneNumber;
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

            smsIntent.putExtra("sms_body", "");
            smsIntent.putExtra("compose_mode", true);
            // resolveActivity returns null when no installed app handles the SMS intent; that case
            // shows the same not-supported dialog as the call branch.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(smsIntent, 0);
            if (resolveInfo == null) {
                new AlertDialog.Builder(context).setMessage(
                        context.getString(R.string.call_device_not_supperted))
                        .setCancelable(true).setPositiveButton(R.string.sms_ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).show();
            } else {
                // Unlike the call branch, this is started from the activity rather than the
                // receiver's context.
                activity.startActivity(smsIntent);

                // A successful SMS launch is recorded through onShared, not onCall.
                activity.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        omnitureHelper.onShared(activity);
                    }
                });
            }
        } else if (menuItem.equalsIgnoreCase("Text The Station")) {
            // TextStationActivity reads its own key names ("contentUrl", "stationName") and is
            // started directly, not through MirabexAppUtils.openActivity.
            String contentUrl = intent.getStringExtra("nxt_scrn_url");
            Intent screenIntent = new Intent();
            screenIntent.setClass(context, TextStationActivity.class);
            screenIntent.putExtra("contentUrl", contentUrl);
            screenIntent.putExtra("stationName", activity.getStationProfile().getDisplayStationName());
            screenIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            context.startActivity(screenIntent);
        } else if (menuItem.equalsIgnoreCase("Open menu")) {
            // Nothing happens when the activity has no handler. The menu controller is checked
            // inside the Runnable, so its null test reflects its state when the post runs.
            if (activity.getHandler() != null) {
                activity.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (activity.getMenuController() != null) {
                            activity.getMenuController().changeMenuState(0);
                        }
                    }
                });
            }
        } else if (menuItem.equalsIgnoreCase("Car Mode")) {
            // Unlike the other screens, car mode and share are started through
            // launchSingleActivity with "5", not through MirabexAppUtils.openActivity.
            Intent screenIntent = new Intent();
            // The car screen gets the measured main-layout width as "ScreenWidth".
            screenIntent.setClass(activity, CarActivity.class);
            screenIntent.putExtra("ScreenWidth", activity.getMeasuredWidthOfMainLayout());
            // The current master is saved to temporary storage, keyed by the class's simple name,
            // before the launch, so the save is done by the time CarActivity starts.
            activity.getStorageDAO().backupDataToTemp(CurrentMaster.class.getSimpleName(), activity.getCurrentMaster());
            activity.launchSingleActivity("5", screenIntent);
            // After launching, the activity records that car mode is shown and stops its ad banner
            // timer.
            activity.setCarModeShown(true);
            activity.cancelAdBannerTimer();
        } else if (menuItem.equalsIgnoreCase("Share")) {
            Intent shareIntent = new Intent();
            // The share screen gets the station name under "track_name_parameter", plus the
            // sharing URL and logo URL, all from the station profile.
            shareIntent.putExtra("track_name_parameter", activity.getStationProfile().getDisplayStationName());
            shareIntent.putExtra("share url", activity.getStationProfile().getAppSharingUrl());
            shareIntent.putExtra("logo_url", activity.getStationProfile().getLogoUrl());
            shareIntent.setClass(activity, ShareCodeActivity.class);
            activity.launchSingleActivity("5", shareIntent);
        } else if (menuItem.equalsIgnoreCase("Downloads")) {
            // Downloads needs only the forwarded title; the incoming URL is not passed on.
            Intent screenIntent = new Intent();
            screenIntent.setClass(activity, DownloadsActivity.class);
            screenIntent.putExtra("nxt_scrn_title", intent.getStringExtra("nxt_scrn_title"));
            MirabexAppUtils.openActivity(context, DownloadsActivity.class, screenIntent);
        } else {
            // Any unrecognised label is treated as web content, and "view_type" picks how it is
            // shown.
            String viewType = intent.getStringExtra("view_type");
            Intent screenIntent = new Intent();
            // No view type behaves like "web2": WebContentActivity with both URL and title.
            if (TextUtils.isEmpty(viewType)) {
                screenIntent.setClass(context, WebContentActivity.class);
                screenIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                screenIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                MirabexAppUtils.openActivity(context, WebContentActivity.class, screenIntent);
            } else if ("web".equalsIgnoreCase(viewType)) {
                screenIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                screenIntent.setClass(context, WebInfoActivity.class);
                MirabexAppUtils.openActivity(context, WebInfoActivity.class, screenIntent);
            } else if ("web1".equalsIgnoreCase(viewType)) {
                screenIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                screenIntent.setClass(context, WebControlsActivity.class);
                MirabexAppUtils.openActivity(context, WebControlsActivity.class, screenIntent);
            } else if ("web2".equalsIgnoreCase(viewType)) {
                screenIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                screenIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                screenIntent.setClass(context, WebContentActivity.class);
                MirabexAppUtils.openActivity(context, WebContentActivity.class, screenIntent);
            } else if ("web3".equalsIgnoreCase(viewType)) {
                // "web3" leaves the app and hands the URL to an external browser, so screenIntent
                // goes unused.
                MirabexAppUtils.openBrowser(activity, intent.getStringExtra("nxt_scrn_url"));
            } else {
                // Any other view type falls back to the same WebContentActivity screen as an empty
                // one.
                screenIntent.setClass(context, WebContentActivity.class);
                screenIntent.putExtra("content_url", intent.getStringExtra("nxt_scrn_url"));
                screenIntent.putExtra("content_title", intent.getStringExtra("nxt_scrn_title"));
                MirabexAppUtils.openActivity(context, WebContentActivity.class, screenIntent);
            }
        }
    }
}
