/*
 * Runs a generic polling loop on a java.util.Timer that ticks every 2000 ms. Each tick lowers the
 * remaining wait. At zero, or on the first tick when a forced refresh is pending, the loop loads
 * through the ModelAdapter and keeps the result only if isUpdated accepts it. It then waits for
 * loadAdditionalContent and hands the model to the UIAdapter, and only after the UI finishes does
 * it go back to waiting for the model's polling time. A version counter, raised by each load,
 * finish and setModel, lets callbacks from superseded loads be ignored.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class PollingController<T> {
    protected boolean forceRefreshOnStart;
    /**
     * WAITING counts down, LOADING starts a load on the next tick, and UPDATING means a load is in
     * progress, so ticks do nothing.
     */
    private static final int WAITING = 10001;
    private static final int LOADING = 10002;
    private static final int UPDATING = 10003;
    /**
     * A first polling time under 10000 ms sets the countdown to Integer.MAX_VALUE, so only a
     * forced refresh starts the first load.
     */
    private static final int MIN_POLLING_TIME = 10000;
    private static final int TIMER_STEP = 2000;

    private int state;
    /**
     * Milliseconds left before the next load; only timer ticks and load callbacks change it.
     */
    private int timer;

    private UIAdapter<T> uiAdapter;
    private ModelAdapter<T> modelAdapter;
    private T model;

    private boolean isStarted = false;
    private int modelVersionCounter = 0;

    private Timer mainTimer;

    public void start(ModelAdapter<T> modelAdapter, UIAdapter<T> uiAdapter,
                      boolean forceRefreshOnStart) {
        LogFactory.get().i(PollingController.class, "Start poolong");
        // A second call while running is ignored, including its adapters and force flag.
        if (!isStarted) {
            this.forceRefreshOnStart = forceRefreshOnStart;
            this.modelAdapter = modelAdapter;
            this.uiAdapter = uiAdapter;

            mainTimer = new Timer("PollingTimer");
            // The first countdown uses the current model's polling time, before any load has run.
            mainTimer.scheduleAtFixedRate(createTimerTask(modelAdapter.getPollingTime(model)),
                    TIMER_STEP, TIMER_STEP);

            isStarted = true;
        }
    }

    public void finish() {
        LogFactory.get().i(PollingController.class, "Finish poolong");
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer = null;
        }
        // Raising the version makes callbacks from a load still in flight do nothing.
        increaseModelVersion();
        isStarted = false;
    }

    /*
     * Main polling loop: counts down while waiting, then loads and updates
     */
    private TimerTask createTimerTask(int pollingTime) {
        state = WAITING;
        // Example: a polling time of 30000 reaches zero after 15 ticks, and the load starts on the
        // 16th tick, about 32 s after start. The minimum is applied only here; after a load the
        // raw polling time is used.
        timer = pollingTime < MIN_POLLING_TIME ? Integer.MAX_VALUE : pollingTime;
        return new TimerTask() {

            @Override
            public void run() {
                LogFactory.get().i(PollingController.class, "timer task: begin");
                // A pending forced refresh overrides whatever state the loop is in, once, since
                // the flag is cleared here.
                if (forceRefreshOnStart) {
                    LogFactory.get().i(PollingController.class, "timer task: fource frerash");
                    forceRefreshOnStart = false;
                    state = LOADING;
                }
                switch (state) {
                    case WAITING:
                        timer -= TIMER_STEP;
                        LogFactory.get().i(PollingController.class, "timer task: waiting, now : " + timer);
                        if (timer <= 0) {
                            state = LOADING;
                        }
                        break;

                    case LOADING:
                        state = UPDATING;
                        LogFactory.get().i(PollingController.class, "timer task: start to load navigation");
                        loadContentAndUpdateUI();
                        break;

                    // UPDATING waits here until a load callback sets WAITING again.
                    default:
                        break;
                }
            }
        };
    }

    protected void loadContentAndUpdateUI() {
        LogFactory.get().i(PollingController.class, "loadNavigation");
        // The version taken here marks this load; any earlier load still running becomes stale.
        final int version = increaseModelVersion();
        modelAdapter.load(modelAdapter.getPollingUrl(model), new DataCallback<T>() {

            @Override
            public void onTimeout(SocketTimeoutException e) {
                LogFactory.get().i(PollingController.class, "loadNavigation: onTimeout " + e);
                // Timeouts and errors wait a full polling period before retrying. A load that a
                // newer load, finish or setModel superseded leaves the state to that one.
                if (version == getModelVersionCounter()) {
                    state = WAITING;
                    timer = modelAdapter.getPollingTime(model);
                }
            }

            @Override
            public void onReady(final T data) {
                LogFactory.get().i(PollingController.class, "loadNavigation: onReady");
                if (version == getModelVersionCounter()) {
                    // On the first load the current model may still be null.
                    if (modelAdapter.isUpdated(model, data)) {
                        // The model is replaced before the extra content loads, so getModel()
                        // already returns the new data while images load.
                        model = data;
                        modelAdapter.loadAdditionalContent(data, new Runnable() {

                            @Override
                            public void run() {
                                LogFactory.get().i(PollingController.class, "loadNavigation: additional loaded.");
                                // Checked again because a newer load, finish or setModel may have
                                // happened while the images loaded.
                                if (version == getModelVersionCounter()) {
                                    uiAdapter.updateUI(model, new Runnable() {

                                        @Override
                                        public void run() {
                                            // The loop waits again only after the view has
                                            // switched, so no new load starts during the switch.
                                            state = WAITING;
                                            timer = modelAdapter.getPollingTime(model);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // An unchanged result waits a full polling period before the next load.
                        state = WAITING;
                        timer = modelAdapter.getPollingTime(model);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().i(PollingController.class, "loadNavigation: onError = " + e);
                if (version == getModelVersionCounter()) {
                    state = WAITING;
                    timer = modelAdapter.getPollingTime(model);
                }
            }
        });
    }

    /**
     * Synchronized because timer, pool and handler threads all read and raise the counter.
     */
    public synchronized int getModelVersionCounter() {
        return modelVersionCounter;
    }

    private synchronized int increaseModelVersion() {
        modelVersionCounter++;
        return modelVersionCounter;
    }

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        // The version is bumped first, so a load already in flight cannot replace the model set
        // here. That load's result is then dropped, so the loop goes back to waiting.
        increaseModelVersion();
        this.model = model;
        // Only a load in progress is cancelled; the countdown restarts from the new model's
        // polling time.
        if (state == UPDATING) {
            state = WAITING;
            timer = modelAdapter.getPollingTime(model);
        }
    }

}
