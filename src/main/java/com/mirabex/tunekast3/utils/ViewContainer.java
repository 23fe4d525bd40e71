/*
 * Caches the views found by id under one root in a SparseArray, filling it lazily in getView.
 * Every helper goes through getView and skips ids the tree lacks without error. touchListenerIds
 * remembers which ids already got a touch listener.
 */
package com.mirabex.tunekast3.utils;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

/**
 * Holds one inflated view tree and the views looked up in it, so each id is searched once.
 */
public class ViewContainer {

    private View root;
    private SparseArray<View> views = new SparseArray<View>();
    private HashSet<Integer> touchListenerIds = new HashSet<Integer>();

    public ViewContainer(View root) {
        this.root = root;
    }

    /**
     * Returns null when the tree has no view with this id. Safe from any thread: the player looks
     * views up from the main thread and from the thread that loads the station logo at once.
     */
    public synchronized View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = root.findViewById(id);
            // Misses are not cached, so an id that is absent now is searched again on each call.
            if (view != null) {
                views.put(id, view);
            }
        }
        return view;
    }

    public ImageView getImageView(int id) {
        // The cast throws ClassCastException if the id names a view that is not an ImageView; a
        // missing id gives null.
        return (ImageView) getView(id);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        View view = getView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Sets the listener only the first time it is asked for this id; later calls keep the first.
     */
    public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
        if (!touchListenerIds.contains(id)) {
            View view = getView(id);
            if (view != null) {
                view.setOnTouchListener(listener);
                // The id is recorded only when the view exists, so a call made before the view is
                // in the tree does not block a later call.
                touchListenerIds.add(id);
            }
        }
    }

    public void setVisibility(int id, int visibility) {
        View view = getView(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setText(int id, String text) {
        View view = getView(id);
        if (view != null) {
            ((TextView) view).setText(text);
        }
    }
}
