/*
 * Fetches the current-master model for the polling loop and preloads its cell images. In metadata
 * mode, load() writes the current stream title into the request URL's stream_meta parameter. On
 * each non-null result it saves the interstitial ad fields to storage before passing the result
 * on. isUpdated() treats every non-null result as new in metadata mode, and
 * loadAdditionalContent() spreads image loads over a shared pool of four threads, counting down
 * until its callback runs. The title, the metadata flag and the breaking-news JSON are set from
 * outside through setters.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CurrentMasterModelAdapter implements ModelAdapter<CurrentMaster> {
    private static final int THREAD_POOL_SIZE = 4;
    private String metadata = "";
    /**
     * When true, load() sends the stored title and isUpdated() accepts every non-null result
     * without comparing it.
     */
    private boolean hasMetadata = false;
    /**
     * Last breaking-news JSON the controller saw; it is only stored here and read back to drop
     * repeated broadcasts.
     */
    private String currentBreakingNewsJSON = "";
    private int mainLayoutWidth;

    public String getCurrentBreakingNewsJSON() {
        return currentBreakingNewsJSON;
    }

    public void setCurrentBreakingNewsJSON(String currentBreakingNewsJSON) {
        this.currentBreakingNewsJSON = currentBreakingNewsJSON;
    }

    /**
     * Images still loading for the latest loadAdditionalContent call; set at its start and lowered
     * by each pool task.
     */
    private int counterImages;
    /**
     * Created on first use by getExecutor() and then reused by every later call.
     */
    private Executor executor;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    StorageDAO storageDAO;

    @Override
    public int getPollingTime(CurrentMaster data) {
        return data.getPollingTime();
    }

    @Override
    public String getPollingUrl(CurrentMaster data) {
        return data.getPollingURL();
    }

    @Override
    public void load(String url, final DataCallback<CurrentMaster> callback) {
        // Example: a title of Song A gives StreamTitle='Song A'; which URLEncoder turns into
        // StreamTitle%3D%27Song+A%27%3B before it replaces stream_meta.
        if (hasMetadata) {
            String data = "StreamTitle='" + metadata + "';";
            try {
                url = MirabexHttpUtils.replaceParameter(url, "stream_meta",
                        URLEncoder.encode(data, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // On failure the request goes out with the unmodified url, without the title.
                LogFactory.get().e(CurrentMasterModelAdapter.class, "Encoding error!", e);
            }
        }

        DataCallback<CurrentMaster> customCallback = new DataCallback<CurrentMaster>() {

            @Override
            public void onTimeout(SocketTimeoutException e) {
                callback.onTimeout(e);
            }

            @Override
            public void onReady(CurrentMaster data) {
                // A null result skips the storage step but is still forwarded, so the polling loop
                // can return to waiting.
                if (data != null) {
                    AdInterstitialData item = new AdInterstitialData();
                    item.setLoadComplete(true);
                    item.setParameters(data.getAdInterstitialImageParameters());
                    item.setPartnerId(data.getAdInterstitialImagePartnerId());
                    item.setSiteId(data.getAdInterstitialImageSiteId());
                    // The record is marked load-complete and stored under a fixed key, replacing
                    // the one saved by the previous load.
                    storageDAO.backupDataToPersistence("CurrentMaster.AdInterstital",
                            item);
                }
                callback.onReady(data);
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }
        };


        mirabexHttpUtils.getCurrentMaster(url, null, customCallback);
    }

    @Override
    public boolean isUpdated(CurrentMaster oldValue, CurrentMaster newValue) {
        boolean updated;
        if (newValue == null) {
            updated = false;
            LogFactory.get().i(CurrentMasterModelAdapter.class, "New value is null, No need to udpate, wait next pooling time");
        } else {
            // In metadata mode an equal result still counts as an update, so each new title
            // redraws the view.
            if (hasMetadata) {
                updated = true;
            } else {
                if (!oldValue.equals(newValue)) {
                    updated = true;
                } else {
                    updated = false;
                }
                if (updated) {
                    LogFactory.get().i(CurrentMasterModelAdapter.class, "Need to udpate");
                } else {
                    LogFactory.get().i(CurrentMasterModelAdapter.class, "No need to udpate");
                }
            }
        }
        return updated;
    }

    @Override
    public void loadAdditionalContent(final CurrentMaster data, final Runnable callback) {
        // The count is set before any task is queued, so the check below runs the callback at once
        // only for an empty item list. With items, the callback waits for the tasks.
        counterImages = data.getCurrentMasterItems().size();
        LogFactory.get().i(CurrentMasterModelAdapter.class, "count of images = " + counterImages);
        final int max = counterImages;
        checkLoadFinish(callback);

        for (int i = 0; i < max; i++) {
            /*
             * I need final index for correct geting data in runnable
			 */
            final int index = i;

            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // Each task reads its own item from the shared data by the captured index; the
                    // image URL is passed both as it is and encoded.
                    imageLoader.loadImage(data.getCurrentMasterItem(index).getCellImageUrl(),
                            MirabexAppUtils.encodeParameter(data.getCurrentMasterItem(index).getCellImageUrl()),
                            data.getCurrentMasterItem(index).getCellImageMd5(), true);
                    // The four pool threads count down under one lock, so exactly the last
                    // one sees zero.
                    synchronized (CurrentMasterModelAdapter.this) {
                        --counterImages;
                        LogFactory.get().i(CurrentPlayingPollingController.class, "Additional loaded");
                        checkLoadFinish(callback);
                    }
                }
            });
        }
    }

    /**
     * Runs the callback only when no images remain; the pool tasks call it while holding the
     * adapter's lock.
     */
    private void checkLoadFinish(Runnable callback) {
        if (counterImages == 0) {
            callback.run();
        }
    }

    public boolean hasMetadata() {
        return hasMetadata;
    }

    public void setHasMetadata(boolean hasMetadata) {
        this.hasMetadata = hasMetadata;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setMainLayoutWidth(int width) {
        mainLayoutWidth = width;
    }

    /**
     * Each call reuses the same four-thread pool once it exists.
     */
    private Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }

}
