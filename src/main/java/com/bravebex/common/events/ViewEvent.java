/*
 * Event carrying an int command code with an optional tag and an int visibility value. Each
 * constructor fills whatever fields it is not given with null or 0.
 */
package com.bravebex.common.events;

import android.view.View;

public class ViewEvent {
    public static final int COMMAND_ADD_WEBVIEW = 1;
    public static final int COMMAND_REMOVE = 2;
    public static final int COMMAND_FIND_BY_TAG = 3;
    public static final int COMMAND_SET_VISIBILITY = 4;


    public final int command;
    public final String tag;
    public final int visibility;

    /**
     * This form stores only the command, leaving tag null and visibility 0.
     */
    public ViewEvent(int command, View view) {
        this.command = command;
        tag = null;
        visibility = 0;
    }

    /**
     * Full form, used when a visibility value must travel with the tag.
     */
    public ViewEvent(int command, String tag, int visibility) {
        this.command = command;
        this.visibility = visibility;
        this.tag = tag;
    }

    /**
     * Tag-only form; visibility is 0, which equals View.VISIBLE.
     */
    public ViewEvent(int command, String tag) {
        this.command = command;
        this.visibility = 0;
        this.tag = tag;
    }
}
