// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.metadata.id3.Id3Frame): the base of an
// ID3 frame, as passed to ID3 metadata listeners. The stand-in has no metadata renderer, so no
// frames are produced.
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {

    /** The four-character frame id, e.g. "TIT2". */
    public final String id;

    protected Id3Frame(String id) {
        this.id = id;
    }
}
