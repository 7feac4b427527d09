/*
 * Request event asking for plugin work, from listing plugins to resolving a playable video. Each
 * constructor fills at most one payload (uid, bundle or result item) and leaves the others null.
 * PluginScene posts REQUEST_PLUGIN with a uid, and PluginPlayerScene posts REQUEST_VIDEO with a
 * result item.
 */
package com.bravebex.video.events;

import android.os.Bundle;

import com.bravebex.video.models.PluginResultItem;

public class PluginsRequestEvent {
    public final static int REQUEST_PLUGINS_LIST = 0;
    public final static int REQUEST_PLUGIN = 1;
    public final static int REQUEST_PLUGIN_UNLOAD = 2;
    public final static int REQUEST_QUERY = 3;
    public final static int REQUEST_VIDEO = 4;

    public final int request;
    public final String uid;
    public final Bundle bundle;
    public final PluginResultItem item;

    public PluginsRequestEvent(int request) {
        this.request = request;
        this.uid = null;
        this.bundle = null;
        this.item = null;
    }

    public PluginsRequestEvent(int request, String uid) {
        this.request = request;
        this.uid = uid;
        this.bundle = null;
        this.item = null;
    }

    public PluginsRequestEvent(int request, Bundle bundle) {
        this.request = request;
        this.uid = null;
        this.bundle = bundle;
        this.item = null;
    }

    /**
     * Form used for REQUEST_VIDEO; the item may be null if the caller passes null.
     */
    public PluginsRequestEvent(int request, PluginResultItem item) {
        this.request = request;
        this.uid = null;
        this.bundle = null;
        this.item = item;
    }
}
