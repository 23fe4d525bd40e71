/*
 * Extends the timer polling loop for the current-master screen with updates driven by broadcasts.
 * start() stores the adapters, clears the stored title and breaking-news JSON, registers receivers
 * for MetadataEnabled and MetadataReceived, and starts the timer only when the model adapter is
 * not in metadata mode. In metadata mode the timer stays stopped and each new stream title starts
 * a load directly. Breaking-news broadcasts stop the timer and show a one-item view built from the
 * broadcast JSON, and a finish broadcast brings back normal loading. finish() unregisters both
 * receivers and stops the timer only outside metadata mode.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.parsers.BreakingNewsItemJsonParser;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class CurrentPlayingPollingController extends PollingController<CurrentMaster> {
    @Inject
    private Context context;

    /**
     * Set by start(); the receivers use it, so they expect start() to have run.
     */
    private CurrentMasterModelAdapter modelAdapter;
    private CurrentMasterUIAdapter uiAdapter;


    /**
     * Handles the MetadataEnabled broadcast. The timer is always stopped first. Push mode is used
     * only when metadata is present and the model's polling time is not positive or there is no
     * model yet; in every other case timer polling restarts.
     */
    private TunekastReceiver metadataEnabledReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The base finish() is called so the timer stops and in-flight loads are dropped,
            // while this class's finish() would also unregister the receivers.
            CurrentPlayingPollingController.super.finish();
            boolean hasMetadata = intent.getBooleanExtra("MetadataHas", false);
            boolean hasMetadataAndPollingTimeNotNull = hasMetadata && getModel() != null
                    && modelAdapter.getPollingTime(getModel()) > 0;
            LogFactory.get().i(CurrentPlayingPollingController.class,
                    "metadataEnabled: hasMetadata = " + hasMetadata +
                            ", hasMetadataAndPollingTimeNotNull = " +
                            hasMetadataAndPollingTimeNotNull + ", start update");
            // Example: metadata present with a model whose polling time is 30000 takes the else
            // branch, so timer polling restarts with metadata mode off. With a polling time of 0
            // or no model, metadata mode turns on and the title is cleared so the next title
            // counts as new.
            if (hasMetadata && !hasMetadataAndPollingTimeNotNull) {
                modelAdapter.setHasMetadata(true);
                if (modelAdapter != null) {
                    LogFactory.get().i(CurrentPlayingPollingController.class, "reseting metadata #3");
                    modelAdapter.setMetadata(null);
                } else {
                    LogFactory.get().i(CurrentPlayingPollingController.class, "modelAdapter = null #3");
                }
            } else {
                modelAdapter.setHasMetadata(false);
                // Uses the force flag inherited from the base class, as last set by start() or
                // cleared by the first timer tick.
                CurrentPlayingPollingController.super.start(modelAdapter, uiAdapter, forceRefreshOnStart);
            }
        }
    };

    private TunekastReceiver metadataReceiver = new TunekastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the type extra counts as a plain title update.
            int intentType = intent.getIntExtra(
                    "CurrentMasterIntentType", CurrentMasterFactory.INTENT_DEFAULT);
            if (intentType == CurrentMasterFactory.INTENT_DEFAULT) {
                String newMetadata = intent.getStringExtra("Metadata");
                LogFactory.get().i(CurrentPlayingPollingController.class,
                        "newMetadata = " + (newMetadata == null ? "<null>" : newMetadata) +
                                " currentMetadata = " + (modelAdapter == null ?
                                "<modelAdapter=null>" :
                                (modelAdapter.getMetadata() == null ? "<null>" : modelAdapter.getMetadata()))
                );
                // A load runs only when the title differs from the last one, so a repeated
                // broadcast of the same title, or one without a title, does nothing. The load is
                // started directly and does not wait for the timer.
                if (newMetadata != null && !newMetadata.equals(modelAdapter.getMetadata())) {
                    LogFactory.get().i(CurrentPlayingPollingController.class, "update");
                    modelAdapter.setMetadata(newMetadata);
                    LogFactory.get().i(CurrentPlayingPollingController.class, "load content and update UI");
                    // Starting a load raises the model version, so any load still in flight is
                    // ignored.
                    loadContentAndUpdateUI();
                }
            } else if (intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
                // The timer is stopped so a scheduled poll cannot replace the breaking-news view;
                // this also drops any load in flight.
                CurrentPlayingPollingController.super.finish();

                String breakingNewsData = intent.getStringExtra("BREAING_NEWS_DATA");
                boolean needRefresh;
                // TextUtils.equals treats two nulls as equal, so after start() clears the JSON, a
                // broadcast without the data extra does not refresh.
                if (modelAdapter == null ||
                        !TextUtils.equals(modelAdapter.getCurrentBreakingNewsJSON(), breakingNewsData)) {
                    needRefresh = true;
                } else {
                    needRefresh = false;
                }
                LogFactory.get().i(CurrentPlayingPollingController.class, "needRefresh = " + needRefresh);
                if (needRefresh) {
                    if (modelAdapter != null) {
                        modelAdapter.setCurrentBreakingNewsJSON(breakingNewsData);
                    }
                    BreakingNewsItemJsonParser parser = new BreakingNewsItemJsonParser();
                    BreakingNewsItem breakingNewsItem = parser.parse(breakingNewsData);
                    LogFactory.get().i(CurrentPlayingPollingController.class,
                            "updated breaking news = " + breakingNewsItem);
                    // The news is wrapped as a single item in a new CurrentMaster so the normal UI
                    // adapter can draw it; the empty callback leaves the polling state alone.
                    CurrentMasterItem masterItem = new CurrentMasterItem();
                    masterItem.setBreakingNews(true);
                    masterItem.setCellImageUrl(breakingNewsItem.getImageUrl());
                    masterItem.setCellImageMd5(breakingNewsItem.getImageMd5());
                    masterItem.setTextLines(breakingNewsItem.getLines());
                    CurrentMaster master = new CurrentMaster();
                    master.addCurrentMasterItem(masterItem);
                    uiAdapter.updateUI(master, new Runnable() {

                        @Override
                        public void run() {
                        }
                    });
                }
            } else if (intentType == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
                // Polling resumes with a forced refresh, so the normal view replaces the breaking
                // news on the next tick. In metadata mode, where the timer stays stopped, the
                // refresh is loaded at once. Clearing the stored title and JSON makes the next
                // broadcasts of either kind count as new.
                if (modelAdapter.hasMetadata()) {
                    loadContentAndUpdateUI();
                } else {
                    CurrentPlayingPollingController.super.start(modelAdapter, uiAdapter, true);
                }
                LogFactory.get().i(CurrentPlayingPollingController.class, "breaking news finish.");
                if (getModel() != null) {
                    getModel().setNeedRefresh(true);
                }
                if (modelAdapter != null) {
                    LogFactory.get().i(CurrentPlayingPollingController.class, "reseting metadata");
                    modelAdapter.setMetadata(null);
                    LogFactory.get().i(CurrentPlayingPollingController.class, "reseting breaking news json");
                    modelAdapter.setCurrentBreakingNewsJSON(null);
                } else {
                    LogFactory.get().i(CurrentPlayingPollingController.class, "modelAdapter = null");
                }
            } else {
                // Other intent types are only logged.
                LogFactory.get().i(CurrentPlayingPollingController.class,
                        "Metadata receiver, receive message, type = " + intentType + " intent: " + intent);
            }
        }
    };

    /**
     * Typed entry point that the receivers rely on, since it stores the concrete adapters before
     * calling the base start().
     */
    public void start(CurrentMasterModelAdapter modelAdapter,
                      CurrentMasterUIAdapter uiAdapter, boolean forceRefreshOnStart) {
        this.modelAdapter = modelAdapter;
        this.uiAdapter = uiAdapter;
        this.forceRefreshOnStart = forceRefreshOnStart;
        if (modelAdapter != null) {
            LogFactory.get().i(CurrentPlayingPollingController.class, "reseting metadata #2");
            // Clearing both values makes the first title and breaking-news broadcasts after a
            // start count as new.
            modelAdapter.setMetadata(null);
            LogFactory.get().i(CurrentPlayingPollingController.class, "reseting breaking news json #2");
            modelAdapter.setCurrentBreakingNewsJSON(null);
        } else {
            LogFactory.get().i(CurrentPlayingPollingController.class, "modelAdapter = null #2");
        }
        // Marks the existing model for refresh when a forced start is asked for.
        if (getModel() != null && forceRefreshOnStart) {
            getModel().setNeedRefresh(true);
        }
        metadataEnabledReceiver.registerReceiver(context,
                new IntentFilter("MetadataEnabled"));
        metadataReceiver.registerReceiver(context,
                new IntentFilter("MetadataReceived"));
        if (!modelAdapter.hasMetadata()) {
            LogFactory.get().i(CurrentPlayingPollingController.class, "start polling");
            // The base start() does nothing if the timer is already running.
            super.start(modelAdapter, uiAdapter, forceRefreshOnStart);
        } else {
            LogFactory.get().i(CurrentPlayingPollingController.class, "start with metadata");
        }
    }

    @Override
    public void setModel(CurrentMaster model) {
        // The base setModel() raises the version first, so a load in flight cannot overwrite this
        // model. The refresh flag is then set only while a forced refresh is still pending.
        super.setModel(model);
        if (forceRefreshOnStart && model != null) {
            model.setNeedRefresh(true);
        }
    }

    @Override
    public void finish() {
        // Both receivers are removed in either mode.
        metadataEnabledReceiver.unregisterReceiver(context);
        metadataReceiver.unregisterReceiver(context);
        // Outside metadata mode the timer is running, so it has to be stopped. The metadata paths
        // in this class leave the timer stopped, so only the receivers need removing there.
        if (modelAdapter == null || !modelAdapter.hasMetadata()) {
            LogFactory.get().i(CurrentPlayingPollingController.class, "finish polling");
            super.finish();
        } else {
            LogFactory.get().i(CurrentPlayingPollingController.class, "finish with metadata");
        }
    }

}
