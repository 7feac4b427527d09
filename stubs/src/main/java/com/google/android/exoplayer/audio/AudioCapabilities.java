// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.audio.AudioCapabilities): what audio
// output supports. The stand-in always answers the plain device case: PCM, two channels.
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.media.AudioFormat;

public final class AudioCapabilities {

    public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES =
            new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);

    private final int[] supportedEncodings;
    private final int maxChannelCount;

    AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings.clone();
        this.maxChannelCount = maxChannelCount;
    }

    /** The capabilities of the device's current output; always the default in the stand-in. */
    public static AudioCapabilities getCapabilities(Context context) {
        return DEFAULT_AUDIO_CAPABILITIES;
    }

    public boolean supportsEncoding(int encoding) {
        for (int supported : supportedEncodings) {
            if (supported == encoding) {
                return true;
            }
        }
        return false;
    }

    public int getMaxChannelCount() {
        return maxChannelCount;
    }
}
