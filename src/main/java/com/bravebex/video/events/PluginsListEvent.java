/*
 * Event carrying the status of a plugin list load, using STATUS codes 0 to 2, and the list of
 * plugins as passed in.
 */
package com.bravebex.video.events;

import com.bravebex.video.models.PluginItem;

import java.util.ArrayList;

public class PluginsListEvent {

    public final static int STATUS_LOADING = 0;
    public final static int STATUS_LOADED = 1;
    public final static int STATUS_FAILED = 2;

    public final int status;
    public final ArrayList<PluginItem> pluginsItems;

    public PluginsListEvent(int status, ArrayList<PluginItem> pluginsItems) {
        this.status = status;
        this.pluginsItems = pluginsItems;
    }

}
