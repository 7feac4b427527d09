/*
 * Event reporting the status of a plugin load, one of the three STATIS codes, with the loaded
 * PluginItem; the status-only constructor leaves the item null.
 */
package com.bravebex.video.events;

import com.bravebex.video.models.PluginItem;

public class PluginEvent {
    public final static int STATIS_LOADING = 0;
    public final static int STATIS_LOADED = 1;
    public final static int STATIS_FAILED = 2;

    public final int status;
    public final PluginItem pluginItem;

    public PluginEvent(int status) {
        this.status = status;
        this.pluginItem = null;
    }

    public PluginEvent(int status, PluginItem pluginItem) {
        this.status = status;
        this.pluginItem = pluginItem;
    }
}
