/*
 * Message made of an int command code and a Bundle of extra values, both held in final fields. The
 * class also declares int constants for command and property codes and string constants that name
 * parameters.
 */
package com.bravebex.common.events;

import android.os.Bundle;

public class SpeechCommandEvent {
    public static final int PROP_VIDEO = 101;
    public static final int PROP_WEB = 102;
    public static final int PROP_SEARCH = 103;
    public static final int PROP_INPUT = 104;
    /**
     * The constructors do not check the command against these constants, so any int is accepted.
     */
    public static final int PROP_UNKNOWN = -100;

    public static final int COMMAND_INITIALIZE = 0;
    public static final int COMMAND_RELEASE = 1;
    public static final int COMMAND_START = 2;
    public static final int COMMAND_STOP = 3;

    public static final String PARAM_THRESHOLDSILENCE = "param_thresholdsilence";
    public static final String PARAM_THRESHOLD1SPEECHSIZE = "param_threshold1speechsize";
    public static final String PARAM_THRESHOLD2SPEECHSIZE = "param_threshold2speechsize";
    public static final String PARAM_INPUT_PROP = "param_prop";
    public static final String PARAM_LANGUAGE = "param_language";

    private final Bundle bundle;
    private final int command;

    /**
     * Without a bundle, the event gets a new empty Bundle, so getBundle returns non-null on this
     * path.
     */
    public SpeechCommandEvent(int command) {
        this(command, new Bundle());
    }

    /**
     * The bundle is kept by reference, so the caller's later changes to it show through getBundle;
     * a null bundle is stored as null.
     */
    public SpeechCommandEvent(int command, Bundle bundle) {
        this.command = command;
        this.bundle = bundle;
    }

    public int getCommand() {
        return command;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
