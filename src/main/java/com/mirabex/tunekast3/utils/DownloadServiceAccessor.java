/*
 * Relays download-service change broadcasts to registered listeners, and forwards item queries and
 * edits to the injected DownloadManager with a fresh request id each time. A broadcast receiver
 * hops onto the main thread through a HandlerWrapper gated by a local closed flag. It then reads
 * the "type" extra, checks the other extras and posts the matching callback to every listener
 * through that listener's own HandlerWrapper. initialize must run before broadcasts are handled
 * and before listeners are registered, because it clears the listener list; destroy closes the
 * gate, drops listeners and unregisters the receiver.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class DownloadServiceAccessor {
    /**
     * Set by field injection, so it is filled only after the constructor returns; getOne, getAll,
     * removeItem and addItem all rely on it.
     */
    @Inject
    DownloadManager downloadManager;
    /**
     * Guarded by this object's monitor: registerListener, unregisterListener and every dispatch
     * loop in the receiver lock it, so the list is not changed while a loop iterates over it.
     */
    private ArrayList<DataChangedListener> dataChangedListeners;

    private Context context;

    /**
     * doReceive checks the same action string again, so an intent with any other action is only
     * logged.
     */
    private IntentFilter serviceResultsIntentFilter = new IntentFilter("com.tunekast3.actionDownloadServiceDataChanged");
    private ReceiverWithContext serviceResultsReceiver = new ReceiverWithContext() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Work moves onto handlerWrapper, which runs on the main looper and skips the work if
            // destroy has closed the entity before it runs.
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    doReceive(context, intent);
                }
            });
        }

        private void doReceive(Context context, Intent intent) {
            // The "type" extra picks the branch: add, remove and complete need a non-empty "id";
            // progress and update also read "data"; error takes "errorCode", "data" and
            // "additional" with no checks. When a check fails the branch only logs, and no
            // listener is called.
            if (intent != null && "com.tunekast3.actionDownloadServiceDataChanged".equals(intent.getAction())) {
                final String command = intent.getStringExtra("type");
                if (!TextUtils.isEmpty(command)) {
                    if ("add".equals(command)) {
                        final String itemId = intent.getStringExtra("id");
                        if (!TextUtils.isEmpty(itemId)) {
                            synchronized (DownloadServiceAccessor.this) {
                                // Each callback goes through the listener's own HandlerWrapper, so
                                // it runs on that listener's thread and only while that listener's
                                // entity stays open.
                                for (final DataChangedListener listener : dataChangedListeners) {
                                    listener.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onItemAdded(itemId);
                                        }
                                    });
                                }
                            }
                        } else {
                            LogFactory.get().e(DownloadServiceAccessor.class, "(request add) item id is empty");
                        }
                    } else if ("remove".equals(command)) {
                        final String itemId = intent.getStringExtra("id");
                        if (!TextUtils.isEmpty(itemId)) {
                            synchronized (DownloadServiceAccessor.this) {
                                for (final DataChangedListener listener : dataChangedListeners) {
                                    listener.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onItemRemoved(itemId);
                                        }
                                    });
                                }
                            }
                        } else {
                            LogFactory.get().e(DownloadServiceAccessor.class, "(request remove) item id is empty");
                        }
                    } else if ("progress".equals(command)) {
                        final String itemId = intent.getStringExtra("id");
                        // A missing "data" extra reads as -1, and the check below also rejects 0,
                        // so only a strictly positive progress such as 0.5f reaches listeners.
                        final float progress = intent.getFloatExtra("data", -1);
                        if (!TextUtils.isEmpty(itemId) && progress > 0) {
                            synchronized (DownloadServiceAccessor.this) {
                                for (final DataChangedListener listener : dataChangedListeners) {
                                    listener.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onItemProgress(itemId, progress);
                                        }
                                    });
                                }
                            }
                        } else {
                            LogFactory.get().e(DownloadServiceAccessor.class, "(request progress) item id is empty or Progress < 0");
                        }
                    } else if ("complete".equals(command)) {
                        final String itemId = intent.getStringExtra("id");
                        if (!TextUtils.isEmpty(itemId)) {
                            synchronized (DownloadServiceAccessor.this) {
                                for (final DataChangedListener listener : dataChangedListeners) {
                                    listener.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onItemComplete(itemId);
                                        }
                                    });
                                }
                            }
                        } else {
                            LogFactory.get().e(DownloadServiceAccessor.class, "(request canceled) item id is empty");
                        }
                    } else if ("update".equals(command)) {
                        final String itemId = intent.getStringExtra("id");
                        // A missing "data" extra reads as -1 and is rejected; 0 passes, since the
                        // check is bytesReady >= 0.
                        final int bytesReady = intent.getIntExtra("data", -1);
                        if (!TextUtils.isEmpty(itemId) && bytesReady >= 0) {
                            synchronized (DownloadServiceAccessor.this) {
                                for (final DataChangedListener listener : dataChangedListeners) {
                                    listener.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onItemUpdated(itemId, bytesReady);
                                        }
                                    });
                                }
                            }
                        } else {
                            LogFactory.get().e(DownloadServiceAccessor.class, "(request update) item id is empty or BytesReady < 0");
                        }
                    } else if ("error".equals(command)) {
                        // Nothing here is checked: a missing errorCode arrives as -1 and missing
                        // strings as null, and the error still goes to every listener.
                        final int errorCode = intent.getIntExtra("errorCode", -1);
                        final String message = intent.getStringExtra("data");
                        final String addition = intent.getStringExtra("additional");
                        synchronized (DownloadServiceAccessor.this) {
                            for (final DataChangedListener listener : dataChangedListeners) {
                                listener.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError(errorCode, message, addition);
                                    }
                                });
                            }
                        }
                    } else {
                        LogFactory.get().e(DownloadServiceAccessor.class, "(request unknown) ununown command = " + command);
                    }
                } else {
                    LogFactory.get().e(DownloadServiceAccessor.class, "(request) empty command");
                }
            } else if (intent == null) {
                LogFactory.get().e(DownloadServiceAccessor.class, "intent is null");
            } else {
                LogFactory.get().e(DownloadServiceAccessor.class, "Wrong Action=" + intent.getAction());
            }
        }
    };

    /**
     * Closed flag behind handlerWrapper; both accessors lock the instance itself, so a flag set by
     * destroy on one thread is seen by the gate check on the main thread.
     */
    private class LocalClosableEntity implements ClosableEntity {
        private boolean closed;

        public LocalClosableEntity() {
            this.closed = false;
        }

        @Override
        public boolean isClosed() {
            synchronized (this) {
                return closed;
            }
        }

        public synchronized void setClosed(boolean isClosed) {
            closed = isClosed;
        }
    }

    private LocalClosableEntity entity;
    private HandlerWrapper handlerWrapper;

    public interface ServiceErrorListener {
        void onFatal(int errorCode, String message, String additional);
    }

    /**
     * One callback per broadcast type; getHandler supplies the HandlerWrapper each callback is
     * posted through, which lets the listener pick its thread and its closed gate.
     */
    public interface DataChangedListener {
        void onItemAdded(String itemId);

        void onItemRemoved(String itemId);

        void onItemProgress(String itemId, float progress);

        void onItemComplete(String itemId);

        void onItemUpdated(String itemId, int bytesReady);

        void onError(int errorCode, String message, String additional);

        HandlerWrapper getHandler();
    }

    @Inject
    public DownloadServiceAccessor(Context context) {
        // Keeps the application context, so this singleton does not hold on to the context that
        // created it; the receiver is registered against it.
        this.context = context.getApplicationContext();
        // Main-looper handler, so every parsed broadcast is handled on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        entity = new LocalClosableEntity();
        entity.setClosed(false);
        handlerWrapper = new HandlerWrapper(handler, entity);

        dataChangedListeners = new ArrayList<DataChangedListener>();
    }

    private int lastRequestId = 0;

    /**
     * Synchronized post-increment, so concurrent callers get distinct ids: 0 first, then 1, 2 and
     * so on.
     */
    private synchronized int getRequestId() {
        return lastRequestId++;
    }

    /**
     * Reopens the gate, so an instance reused after destroy handles broadcasts again. Clearing the
     * list here drops any listener registered earlier, so listeners must register after this call.
     */
    public void initialize() {
        entity.setClosed(false);
        serviceResultsReceiver.registerReceiver(context, serviceResultsIntentFilter);
        dataChangedListeners.clear();
    }

    /**
     * Closing first makes broadcast work already queued on the main looper skip itself; only then
     * is the list cleared and the receiver unregistered.
     */
    public void destroy() {
        entity.setClosed(true);
        dataChangedListeners.clear();
        serviceResultsReceiver.unregisterReceiver();
    }

    /**
     * Each data call takes a new id from getRequestId, so calls from any thread hand distinct ids
     * to the manager.
     */
    public DownloadItem getOne(String id) {
        return downloadManager.getOne(id, getRequestId());
    }

    public List<DownloadItem> getAll() {
        return downloadManager.getAll(getRequestId());
    }

    public void removeItem(String itemId) {
        downloadManager.removeItem(itemId, getRequestId());
    }

    public void addItem(DownloadItem downloadItem) {
        downloadManager.addItem(downloadItem, getRequestId());
    }

    public synchronized void registerListener(DataChangedListener listener) {
        dataChangedListeners.add(listener);
    }

    public synchronized void unregisterListener(DataChangedListener listener) {
        dataChangedListeners.remove(listener);
    }

}
