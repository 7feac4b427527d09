/*
 * Pairs a video type with a video source as plain ints, set once by the constructor and read
 * through getters; subclasses can reach both fields directly.
 */
package com.bravebex.remote;

public class RemoteVideoSourceConfiguration {
    /**
     * Shared instance built at class load with type and source both zero.
     */
    public static RemoteVideoSourceConfiguration defaultConfiguration = new RemoteVideoSourceConfiguration(0,0);

    protected int videoType;
    protected int videoSource;

    public RemoteVideoSourceConfiguration(int videoType, int videoSource) {
        this.videoType = videoType;
        this.videoSource = videoSource;
    }

    public int getVideoType() {
        return videoType;
    }

    public int getVideoSource() {
        return videoSource;
    }
}
