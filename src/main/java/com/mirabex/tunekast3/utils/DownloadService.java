/*
 * Runs one download loop per start command on its own thread and calls back into DownloadManager
 * at each step. Every failure path reports a single onError and returns. Success reports
 * onStarted, then onProgress for each chunk, then onComplete. Nested finally blocks close both the
 * file and the connection on every path. A stop found between chunks discards the partial file
 * without reporting an error.
 */
package com.mirabex.tunekast3.utils;

import android.content.Intent;
import android.os.IBinder;

import com.mirabex.tunekast3.models.DownloadItem;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import roboguice.service.RoboService;

/**
 * The service the downloads run in, so that Android keeps the app's process while an episode
 * downloads with no screen of the app in front. DownloadManager starts it when it has unfinished
 * items and no worker runs; each start runs a worker thread that takes the manager's unfinished
 * items one after another and fetches each episode's audio url over HTTP into a file in the
 * manager's storage directory, reporting the progress about every whole percent. The worker ends
 * when no unfinished item is left or the manager must stop, and the service stops with it.
 */
public class DownloadService extends RoboService {

    /**
     * Timeouts in milliseconds: 25 s to connect, and 40 s without data before a read throws. A
     * read that times out is reported as a network error.
     */
    private static final int CONNECTION_TIMEOUT = 25000;
    private static final int READ_TIMEOUT = 40000;
    private static final int BUFFER_SIZE = 8192;

    @Inject
    private DownloadManager downloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A start-only service that offers no binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadItem item;
                // takeNextItem clears the manager's working flag when it returns null, so a new
                // start can be requested from then on.
                while ((item = downloadManager.takeNextItem()) != null) {
                    download(item);
                }
                // A start that came after this worker ended keeps the service running.
                stopSelf(startId);
            }
        }, "DownloadService").start();
        // Not sticky, so a killed process does not restart the service. The next resume in
        // DownloadManager requests a start again.
        return START_NOT_STICKY;
    }

    private void download(DownloadItem item) {
        // An item with no episode is treated as having no url.
        String audioUrl = item.getEpisode() == null ? null : item.getEpisode().getAudioUrl();
        if (audioUrl == null || audioUrl.length() == 0) {
            downloadManager.onError(item, DownloadManager.DW_ERROR_INCORRECT_PODCAST_URL, null);
            return;
        }
        URL url;
        try {
            url = new URL(audioUrl);
        } catch (MalformedURLException e) {
            downloadManager.onError(item, DownloadManager.DW_ERROR_INCORRECT_PODCAST_URL, e);
            return;
        }
        URLConnection connection;
        try {
            connection = url.openConnection();
        } catch (IOException e) {
            downloadManager.onError(item, DownloadManager.DW_ERROR_FAIL_TO_OPEN_URL, e);
            return;
        }
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        InputStream input;
        try {
            input = connection.getInputStream();
        } catch (IOException e) {
            downloadManager.onError(item, DownloadManager.DW_ERROR_FAIL_TO_OPEN_CONNECTION, e);
            return;
        }
        try {
            // getContentLength gives -1 when the server sends no length. The space check then
            // passes, and no percent is computed.
            long totalBytes = connection.getContentLength();
            File directory = downloadManager.getStorageDirectory();
            if (directory == null) {
                downloadManager.onError(item, DownloadManager.DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY, null);
                return;
            }
            // Example: a 50,000,000-byte download with 40,000,000 bytes usable fails here, before
            // any file is made.
            if (totalBytes > directory.getUsableSpace()) {
                downloadManager.onError(item, DownloadManager.DW_ERROR_NOT_ENOUGHT_DISK_SPACE, null);
                return;
            }
            // The name is the hash of the item id, so the same item always writes to the same path
            // and a retry overwrites it.
            File file = new File(directory, DownloadsAudioIdGenerator.generateIdFrom(item.getId()) + ".mp3");
            // Path and size are recorded before the file is opened, so a later onError or removal
            // knows which file to delete.
            downloadManager.onStarted(item, file.getAbsolutePath(), totalBytes);
            OutputStream output;
            try {
                output = new FileOutputStream(file);
            } catch (IOException e) {
                downloadManager.onError(item, DownloadManager.DW_ERROR_FAIL_TO_CREATE_FILE, e);
                return;
            }
            long downloadedBytes = 0;
            long lastPercent = 0;
            boolean isStopped = false;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                while (true) {
                    // Checked before every read, so a removal or setNeedStop ends the download
                    // within one chunk.
                    if (downloadManager.isStopped(item)) {
                        isStopped = true;
                        break;
                    }
                    int read;
                    try {
                        read = input.read(buffer);
                    } catch (IOException e) {
                        downloadManager.onError(item, DownloadManager.DW_ERROR_NETWORK_EXCEPTION, e);
                        return;
                    }
                    if (read == -1) {
                        break;
                    }
                    try {
                        output.write(buffer, 0, read);
                    } catch (IOException e) {
                        downloadManager.onError(item, DownloadManager.DW_ERROR_FAIL_TO_SAVE_LOADED, e);
                        return;
                    }
                    downloadedBytes += read;
                    // Example: with totalBytes 1,000,000, the first 8,192-byte chunk gives 0 and
                    // sends no broadcast. The second, at 16,384 bytes, gives 1 and notifies. With
                    // an unknown total, percent stays 0 and no broadcast is ever sent.
                    long percent = totalBytes > 0 ? downloadedBytes * 100 / totalBytes : 0;
                    downloadManager.onProgress(item, downloadedBytes, totalBytes, percent != lastPercent);
                    lastPercent = percent;
                }
            } finally {
                try {
                    output.close();
                } catch (IOException e) {
                    LogFactory.get().w(DownloadService.class, "can't close file", e);
                }
            }
            // A stopped download reports neither complete nor error. The partial file is removed,
            // and if the item is still kept it stays unfinished for a later worker.
            if (isStopped) {
                LogFactory.get().i(DownloadService.class, "Download of " + item.getId() + " stopped");
                downloadManager.deleteFile(file.getAbsolutePath());
            } else {
                downloadManager.onComplete(item, downloadedBytes);
            }
        } finally {
            // The input is closed on every path once it has been opened, including the early error
            // returns inside.
            try {
                input.close();
            } catch (IOException e) {
                LogFactory.get().w(DownloadService.class, "can't close stream", e);
            }
        }
    }
}
