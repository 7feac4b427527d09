package com.bravebex.video.utils;

import android.content.Context;

import org.videolan.libvlc.LibVLC;

import java.util.ArrayList;

/**
 * One shared LibVLC for metadata reads and thumbnails. Callers release the instance themselves
 * and then call {@link #reset()}, which only forgets it, so the next {@link #get(Context)} makes
 * a new one.
 */
public class VLCInstance {
    private static LibVLC instance;

    public static synchronized LibVLC get(final Context context) {
        if (instance == null) {
            final ArrayList<String> options = new ArrayList<>();
            options.add("--no-audio");
            options.add("--no-spu");
            options.add("--no-osd");
            instance = new LibVLC(context.getApplicationContext(), options);
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }
}
