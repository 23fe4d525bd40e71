/*
 * Holds the single in-memory DownloadMaster and shares it between the screens and the
 * DownloadService worker thread. Every access first calls load(), so whichever comes first, a
 * public method or the background loader, reads the saved data, and later calls reuse it. The
 * worker asks takeNextItem() for work, reports back through onStarted, onProgress, onComplete and
 * onError, and polls isStopped() between chunks. Those calls change the live item, while screens
 * only ever see copies. startWorker requests a service start only while isWorking is false, and
 * the flag clears when the worker runs out of items.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the downloaded and queued episodes (a DownloadMaster in StorageDAO's persistence area) and
 * downloads the unfinished ones, one at a time, in the DownloadService into the app's files
 * directory. Every change is told with the "com.tunekast3.actionDownloadServiceDataChanged"
 * broadcast that DownloadServiceAccessor listens to. Callers get copies of the items, never the
 * ones the worker writes.
 */
@Singleton
public class DownloadManager {

    /**
     * Error codes passed to onError and sent in the error broadcast's errorCode extra.
     * getErrorMessageId maps each one to a message, and any other value to the unknown-error
     * message.
     */
    public static final int DW_ERROR_FAIL_TO_OPEN_CONNECTION = 1;
    public static final int DW_ERROR_FAIL_TO_CREATE_FILE = 2;
    public static final int DW_ERROR_NOT_ENOUGHT_DISK_SPACE = 3;
    public static final int DW_ERROR_FAIL_TO_OPEN_URL = 4;
    public static final int DW_ERROR_INCORRECT_PODCAST_URL = 5;
    public static final int DW_ERROR_FAIL_TO_SAVE_LOADED = 6;
    public static final int DW_ERROR_NETWORK_EXCEPTION = 7;
    public static final int DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY = 8;

    /**
     * createIntent and onError both limit these broadcasts to this app's package with setPackage.
     */
    private static final String ACTION_DATA_CHANGED = "com.tunekast3.actionDownloadServiceDataChanged";
    /**
     * Key under which the whole DownloadMaster is saved and restored through StorageDAO.
     */
    private static final String STORAGE_KEY = "DownloadMaster";
    /**
     * Subdirectory of the app's internal files directory that holds the downloaded files.
     */
    private static final String DIRECTORY = "podcasts";

    @Inject
    private StorageDAO storageDAO;

    private Context context;

    /**
     * Guarded by this object's monitor, like every field below.
     */
    private DownloadMaster downloadMaster;
    /**
     * Volatile so isLoaded() and resume() can read it without the monitor. It only turns true
     * inside load(), which runs holding the monitor.
     */
    private volatile boolean isLoaded = false;
    /**
     * Set by startLoading or load, so the background loader thread starts at most once. If a
     * synchronous load runs first, the loader thread never starts.
     */
    private boolean isLoadStarted = false;
    /**
     * Set by setNeedStop and cleared by resume. While it is true, no worker is started and
     * takeNextItem returns null.
     */
    private boolean needStop = false;
    /**
     * True from the service start request until takeNextItem finds nothing. This way overlapping
     * startWorker calls request only one worker.
     */
    private boolean isWorking = false;
    /**
     * Items that failed in this run; the worker does not take them again until they are added again.
     */
    private Set<String> failedIds = new HashSet<String>();

    @Inject
    public DownloadManager(Context context) {
        // The application context is kept so that this singleton holds no reference to a screen.
        this.context = context.getApplicationContext();
    }

    /**
     * The first call starts reading the saved downloads on another thread; true once they are read.
     */
    public boolean isLoaded() {
        // Because startLoading is called here, simply polling this flag starts the read.
        startLoading();
        return isLoaded;
    }

    public DownloadItem getOne(String id, int requestId) {
        LogFactory.get().i(DownloadManager.class, "(request " + requestId + ") get " + id);
        synchronized (this) {
            // If the background read has not finished, this loads the data on the calling thread.
            // If the loader holds the monitor, the call waits for it instead.
            load();
            DownloadItem item = downloadMaster.get(id);
            // Returns a copy, so the caller can neither change the stored item nor see it change
            // underneath.
            return item == null ? null : copyOf(item);
        }
    }

    public List<DownloadItem> getAll(int requestId) {
        LogFactory.get().i(DownloadManager.class, "(request " + requestId + ") get all");
        // The list is filled under the monitor but returned outside it; each element is a separate
        // copy.
        List<DownloadItem> result = new ArrayList<DownloadItem>();
        synchronized (this) {
            load();
            for (DownloadItem item : downloadMaster.getItems()) {
                result.add(copyOf(item));
            }
        }
        return result;
    }

    /**
     * Queues the item, unless it is kept already, and starts the worker. An item that failed before
     * is tried again.
     */
    public void addItem(DownloadItem downloadItem, int requestId) {
        String id = downloadItem.getId();
        LogFactory.get().i(DownloadManager.class, "(request " + requestId + ") add " + id);
        synchronized (this) {
            load();
            // An id that is already kept, finished or not, is left as it is. Only its failed mark
            // is cleared below, so the worker picks it up again.
            if (downloadMaster.get(id) == null) {
                DownloadItem item = copyOf(downloadItem);
                // The stored copy starts with no file and zero byte counts, whatever the caller's
                // item carried.
                item.setFilePath("");
                item.setTotalBytes(0);
                item.setDownloadedBytes(0);
                item.setDownloadComplete(false);
                downloadMaster.add(item);
                save();
            }
            failedIds.remove(id);
        }
        // The broadcast and the worker start run outside the monitor; startWorker takes the
        // monitor itself.
        sendBroadcast(createIntent("add", id));
        startWorker();
    }

    /**
     * Drops the item and its file. A download of it that is running stops at its next chunk.
     */
    public void removeItem(String id, int requestId) {
        LogFactory.get().i(DownloadManager.class, "(request " + requestId + ") remove " + id);
        DownloadItem item;
        synchronized (this) {
            load();
            // Removing the item makes isStopped true for a running download of it, because the
            // worker's item is compared by identity.
            item = downloadMaster.remove(id);
            if (item != null) {
                save();
            }
        }
        if (item != null) {
            // The file is deleted after the monitor is released. A worker still writing it finds
            // the item gone at its next check and deletes the path as well.
            deleteFile(item.getFilePath());
            sendBroadcast(createIntent("remove", id));
        }
    }

    /**
     * Called when a screen goes away: keeps what has been downloaded so far.
     */
    public synchronized void pause() {
        // Before loading there is nothing in memory to save, and downloadMaster may still be null.
        if (isLoaded) {
            save();
        }
    }

    /**
     * Called when a screen comes up: loads the saved downloads if not done yet and goes on with the
     * unfinished ones.
     */
    public void resume() {
        synchronized (this) {
            needStop = false;
        }
        // isLoaded is read without the monitor. If loading is still underway, startLoading does
        // nothing and the loader thread starts the worker when it finishes.
        if (isLoaded) {
            startWorker();
        } else {
            startLoading();
        }
    }

    /**
     * Called when the app exits: the running download stops and is started again from the beginning
     * on the next resume.
     */
    public synchronized void setNeedStop() {
        // takeNextItem and isStopped both read this flag, so the worker stops at its next chunk or
        // before its next item.
        needStop = true;
        if (isLoaded) {
            save();
        }
    }

    private synchronized void startLoading() {
        if (!isLoadStarted) {
            isLoadStarted = true;
            // Storage is read off the caller's thread. Afterwards the worker is started if any
            // unfinished item exists.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (DownloadManager.this) {
                        load();
                    }
                    startWorker();
                }
            }, "DownloadManagerLoad").start();
        }
    }

    /**
     * Must be called holding this object's monitor.
     */
    private void load() {
        if (!isLoaded) {
            // Also marks the loader as started, so a later startLoading does not read the data
            // again.
            isLoadStarted = true;
            downloadMaster = storageDAO.restoreDataFromPersistence(DownloadMaster.class, STORAGE_KEY);
            isLoaded = true;
        }
    }

    /**
     * Must be called holding this object's monitor.
     */
    private void save() {
        storageDAO.backupDataToPersistence(STORAGE_KEY, downloadMaster);
    }

    private synchronized void startWorker() {
        // Callers only reach this after loading, since findNextItem reads downloadMaster. Example:
        // with one item complete and the only other one in failedIds, findNextItem returns null
        // and no service is started.
        if (!isWorking && !needStop && findNextItem() != null) {
            isWorking = true;
            context.startService(new Intent(context, DownloadService.class));
        }
    }

    /**
     * Returns the first item, in the master's order, that is neither complete nor marked failed.
     * The caller holds the monitor.
     */
    private DownloadItem findNextItem() {
        for (DownloadItem item : downloadMaster.getItems()) {
            if (!item.isDownloadComplete() && !failedIds.contains(item.getId())) {
                return item;
            }
        }
        return null;
    }

    // ------------------- used by the DownloadService worker -------------------

    /**
     * The next unfinished item, or null when there is none or the manager must stop; the worker ends
     * then.
     */
    synchronized DownloadItem takeNextItem() {
        // Example: after setNeedStop this returns null even when unfinished items remain. It also
        // clears isWorking, so a later resume can start a new worker.
        DownloadItem item = needStop ? null : findNextItem();
        if (item == null) {
            isWorking = false;
        } else {
            // The live item is returned, not a copy, so that isStopped can compare it by identity.
            // Its count restarts at zero because each download begins again from the first byte.
            item.setDownloadedBytes(0);
        }
        return item;
    }

    /**
     * True when the worker must give up the item: it was removed (or replaced) or the app exits.
     */
    synchronized boolean isStopped(DownloadItem item) {
        // This compares identity, not id equality. If the id was removed and added again, the
        // stored item is a new object, so the old download stops.
        return needStop || downloadMaster.get(item.getId()) != item;
    }

    /**
     * The directory the episodes are saved in, or null when it cannot be had.
     */
    File getStorageDirectory() {
        // Created on demand. Returns null when the path is not a directory and cannot be made into
        // one.
        File directory = new File(context.getFilesDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    synchronized void onStarted(DownloadItem item, String filePath, long totalBytes) {
        item.setFilePath(filePath);
        item.setTotalBytes(totalBytes);
    }

    /**
     * Only the byte count is set under the monitor; the broadcasts go out without holding it.
     */
    void onProgress(DownloadItem item, long downloadedBytes, long totalBytes, boolean notify) {
        synchronized (this) {
            item.setDownloadedBytes(downloadedBytes);
        }
        if (notify) {
            Intent update = createIntent("update", item.getId());
            update.putExtra("data", (int) downloadedBytes);
            sendBroadcast(update);
            if (totalBytes > 0) {
                Intent progress = createIntent("progress", item.getId());
                // Example: 3,000,000 of 12,000,000 bytes sends 0.25. With an unknown total of zero
                // or less, only the update broadcast is sent.
                progress.putExtra("data", (float) downloadedBytes / totalBytes);
                sendBroadcast(progress);
            }
        }
    }

    void onComplete(DownloadItem item, long downloadedBytes) {
        synchronized (this) {
            item.setDownloadedBytes(downloadedBytes);
            // The total is set to the bytes that actually arrived, so an unknown content length
            // ends up equal to the file size.
            item.setTotalBytes(downloadedBytes);
            item.setDownloadComplete(true);
            save();
        }
        sendBroadcast(createIntent("complete", item.getId()));
    }

    void onError(DownloadItem item, int errorCode, Exception e) {
        LogFactory.get().e(DownloadManager.class, "Download of " + item.getId() + " failed, error " + errorCode, e);
        synchronized (this) {
            // The mark lasts until addItem clears it for this id or the process ends, because
            // failedIds is never saved.
            failedIds.add(item.getId());
            item.setDownloadedBytes(0);
            save();
        }
        // Any partial file is removed, but filePath stays set on the item.
        deleteFile(item.getFilePath());
        Intent intent = new Intent(ACTION_DATA_CHANGED);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", "error");
        intent.putExtra("errorCode", errorCode);
        // The error broadcast carries the message text in data and the id in additional, whereas
        // the other types put the id in id.
        intent.putExtra("data", context.getString(getErrorMessageId(errorCode)));
        intent.putExtra("additional", item.getId());
        sendBroadcast(intent);
    }

    void deleteFile(String filePath) {
        // Null or empty paths, as addItem sets before a download starts, are skipped. The result
        // of delete is ignored.
        if (filePath != null && filePath.length() > 0) {
            new File(filePath).delete();
        }
    }

    private int getErrorMessageId(int errorCode) {
        if (errorCode == DW_ERROR_FAIL_TO_OPEN_CONNECTION) {
            return R.string.downloads_error_fail_to_open_connection;
        } else if (errorCode == DW_ERROR_FAIL_TO_CREATE_FILE) {
            return R.string.downloads_error_;
        } else if (errorCode == DW_ERROR_NOT_ENOUGHT_DISK_SPACE) {
            return R.string.downloads_error_not_engoght_disk_space;
        } else if (errorCode == DW_ERROR_FAIL_TO_OPEN_URL) {
            return R.string.downloads_error_fail_to_open_url;
        } else if (errorCode == DW_ERROR_INCORRECT_PODCAST_URL) {
            return R.string.downloads_error_incorrect_podcast_url;
        } else if (errorCode == DW_ERROR_FAIL_TO_SAVE_LOADED) {
            return R.string.downloads_error_fail_to_save_loaded;
        } else if (errorCode == DW_ERROR_NETWORK_EXCEPTION) {
            return R.string.downloads_error_network_exception;
        } else if (errorCode == DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY) {
            return R.string.downloads_error_sd_card_unavalable;
        }
        return R.string.downloads_error_unknown;
    }

    private Intent createIntent(String type, String id) {
        Intent intent = new Intent(ACTION_DATA_CHANGED);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        return intent;
    }

    private void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    private static DownloadItem copyOf(DownloadItem item) {
        // Copies by passing the item's JSON through the parser, so the copy holds only what
        // getJsonData carries.
        return new DownloadItemParser().parse(item.getJsonData());
    }
}
