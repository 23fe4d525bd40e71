/*
 * Turns broadcasts from the slider or the current-master item into navigation. onReceive moves its
 * work onto the held MainActivity's UI thread and reads "action_type" and "action_url", plus the
 * optional "line1", "line2", "img_url" and "img_md5" extras. Optional values that StringUtils
 * reports as empty become "". Nothing happens unless both action fields are non-empty. The web
 * types give the URL a scheme if it lacks one and open an in-app web screen or the browser;
 * "normal" opens song info; "audio" wraps the URL in an Episode and DownloadItem for
 * EpisodeActivity. Action types are matched case-sensitively.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.utils.StringUtils;

public class SliderOrCurrentMasterBroadcastReceiver extends TunekastReceiver {

    private MainActivity activity;

    public SliderOrCurrentMasterBroadcastReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // runOnUiThread runs the body at once if already on the UI thread, and otherwise queues it
        // there. intent is final so the Runnable can read it later.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final String actionType = intent.getStringExtra("action_type");
                String actionUrl = intent.getStringExtra("action_url");
                String line1 = intent.getStringExtra("line1");
                if (StringUtils.isEmpty(line1)) {
                    line1 = "";
                }
                String line2 = intent.getStringExtra("line2");
                if (StringUtils.isEmpty(line2)) {
                    line2 = "";
                }
                String imageUrl = intent.getStringExtra("img_url");
                if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = "";
                }
                String imageMd5 = intent.getStringExtra("img_md5");
                if (StringUtils.isEmpty(imageMd5)) {
                    imageMd5 = "";
                }
                if (StringUtils.isNotEmpty(actionType) && StringUtils.isNotEmpty(actionUrl)) {
                    Intent screenIntent = new Intent();
                    if (actionType.equals("web")) {
                        if (!actionUrl.startsWith("http://") && !actionUrl.startsWith("https://")) {
                            actionUrl = "http://" + actionUrl;
                        }
                        screenIntent.putExtra("content_url", actionUrl);
                        screenIntent.setClass(activity, WebInfoActivity.class);
                        MirabexAppUtils.openActivity(activity, WebInfoActivity.class, screenIntent);
                    } else if (actionType.equals("web1")) {
                        if (!actionUrl.startsWith("http://") && !actionUrl.startsWith("https://")) {
                            actionUrl = "http://" + actionUrl;
                        }
                        screenIntent.putExtra("content_url", actionUrl);
                        screenIntent.setClass(activity, WebControlsActivity.class);
                        MirabexAppUtils.openActivity(activity, WebControlsActivity.class, screenIntent);
                    } else if (actionType.equals("web2")) {
                        if (!actionUrl.startsWith("http://") && !actionUrl.startsWith("https://")) {
                            actionUrl = "http://" + actionUrl;
                        }
                        screenIntent.putExtra("content_url", actionUrl);
                        // Only the web2 screen gets a title, taken from line2.
                        screenIntent.putExtra("content_title", line2);
                        screenIntent.setClass(activity, WebContentActivity.class);
                        MirabexAppUtils.openActivity(activity, WebContentActivity.class, screenIntent);
                    } else if (actionType.equals("web3")) {
                        if (!actionUrl.startsWith("http://") && !actionUrl.startsWith("https://")) {
                            actionUrl = "http://" + actionUrl;
                        }
                        MirabexAppUtils.openBrowser(activity, actionUrl);
                    } else if (actionType.equals("normal")) {
                        // For "normal" the URL is passed as-is, with no scheme added, under the
                        // "nxt_scrn_url" key SongInfoActivity reads.
                        screenIntent.putExtra("nxt_scrn_url", actionUrl);
                        screenIntent.setClass(activity, SongInfoActivity.class);
                        MirabexAppUtils.openActivity(activity, SongInfoActivity.class, screenIntent);
                    } else if (actionType.equals("audio")) {
                        // The episode takes the two lines in swapped order (line1 = line2, line2 =
                        // line1), while the podcast lines below keep the original order.
                        Episode episode = new Episode();
                        episode.setLine1(line2);
                        episode.setLine2(line1);
                        episode.setAudioUrl(actionUrl);
                        // The episode id is generated from the audio URL, so the id depends only
                        // on that URL.
                        episode.setId(DownloadsAudioIdGenerator.generateIdFrom(actionUrl));
                        screenIntent.setClass(activity, EpisodeActivity.class);
                        DownloadItem item = new DownloadItem();
                        item.setEpisode(episode);
                        item.setPodcastImgUrl(imageUrl);
                        item.setPodcastImgMd5(imageMd5);
                        // Image size, track name and the empty optional lines are set to "" rather
                        // than left unset.
                        item.setPodcastImgHeight("");
                        item.setPodcastImgWidth("");
                        item.setPodcastLine1(line1);
                        item.setPodcastLine2(line2);
                        item.setStationName(activity.getStationProfile().getDisplayStationName());
                        item.setStationUrl(activity.getStationProfile().getAppSharingUrl());
                        item.setTrackName("");
                        // The whole item travels as a JSON string under the DownloadItem class's
                        // simple name, with EXTRA_USE_DOWNLOADS set to false. Action types other
                        // than the six handled here do nothing.
                        screenIntent.putExtra("EXTRA_USE_DOWNLOADS", false);
                        String json = item.getJson().toString();
                        screenIntent.putExtra(DownloadItem.class.getSimpleName(), json);
                        MirabexAppUtils.openActivity(activity, EpisodeActivity.class, screenIntent);
                    }

                }

            }
        });
    }

}
