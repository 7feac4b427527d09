// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.chunk.Format): the format of a chunk of
// media, as passed to the load and format callbacks. The stand-in's sources pass null for the
// manifest loads they report.
package com.google.android.exoplayer.chunk;

public class Format {

    public final String id;
    public final String mimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int audioChannels;
    public final int audioSamplingRate;
    /** In bits per second. */
    public final int bitrate;

    public Format(String id, String mimeType, int width, int height, float frameRate, int audioChannels,
            int audioSamplingRate, int bitrate) {
        this.id = id;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.audioChannels = audioChannels;
        this.audioSamplingRate = audioSamplingRate;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "Format[" + id + ", " + mimeType + ", " + width + "x" + height + ", " + bitrate + "]";
    }
}
