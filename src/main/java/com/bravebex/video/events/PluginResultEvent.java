/*
 * Event reporting the status of a plugin result request, with either a list of result items or a
 * single item. Each constructor sets at most one of the two payloads and leaves the other null.
 */
package com.bravebex.video.events;

import com.bravebex.video.models.PluginResultItem;

import java.util.ArrayList;

public class PluginResultEvent {

    public final static int STATIS_LOADING = 0;
    public final static int STATIS_LOADED = 1;
    public final static int STATIS_FAILED = 2;

    public final int status;
    public final ArrayList<PluginResultItem> items;
    public final PluginResultItem item;

    public PluginResultEvent(int status) {
        this.status = status;
        this.items = null;
        this.item = null;
    }

    public PluginResultEvent(int status, ArrayList<PluginResultItem> items) {
        this.status = status;
        this.items = items;
        this.item = null;
    }

    /**
     * Single-item form; PluginPlayerScene reads path and url from this item when status is
     * STATIS_LOADED.
     */
    public PluginResultEvent(int status, PluginResultItem item) {
        this.status = status;
        this.items = null;
        this.item = item;
    }
}
