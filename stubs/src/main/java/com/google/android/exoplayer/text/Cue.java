// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.text.Cue): one caption cue, as passed to
// caption listeners. The stand-in has no text renderer, so no cues are produced.
package com.google.android.exoplayer.text;

public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
