/*
 * Contract the polling loop uses to fetch, compare and prepare a model; loadAdditionalContent must
 * call its callback, or the loop stays in its updating state.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.utils.DataCallback;

public interface ModelAdapter<T> {

    public int getPollingTime(T data);

    public String getPollingUrl(T data);

    public void load(String url, DataCallback<T> callback);

    public boolean isUpdated(T oldValue, T newValue);

    public void loadAdditionalContent(T data, Runnable callback);
}
