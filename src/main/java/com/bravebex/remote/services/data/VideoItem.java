/*
 * Describes one playable stream: owner uid, stream URL, width and height, a quality label and an
 * optional separate audio URL or YoutubeVideoItem audio stream. It moves between Android
 * components as a Parcelable, and the constructor that reads a Parcel must read fields in the same
 * order that writeToParcel writes them. compareTo orders items widest first, then tallest first,
 * so sorting puts the largest stream at the front.
 */
package com.bravebex.remote.services.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Locale;

public class VideoItem implements Parcelable, Comparable<VideoItem> {
    /**
     * Android's Parcelable contract needs this static CREATOR, which builds items through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<VideoItem> CREATOR
            = new Parcelable.Creator<VideoItem>() {
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
    private String quality;
    private String uid;
    private int width;
    private int height;
    private String url;

    private String audioUrl = null;
    private YoutubeVideoItem audioStream = null;

    /**
     * Reads quality, uid, width, height, url, audioUrl and audioStream, the order writeToParcel
     * uses; reordering either side mixes up fields.
     */
    protected VideoItem(Parcel in) {
        quality = in.readString();
        uid = in.readString();
        width = in.readInt();
        height = in.readInt();
        url = in.readString();
        audioUrl = in.readString();
        audioStream = in.readParcelable(YoutubeVideoItem.class.getClassLoader());
    }

    /**
     * Height is taken before width, so new VideoItem(id, url, 720, 1280, q) makes a stream 1280
     * wide and 720 high.
     */
    public VideoItem(String uid, String url, int height, int width, String quality) {
        super();
        this.uid = uid;
        this.url = url;
        this.height = height;
        this.width = width;
        this.quality = quality;
    }

    public VideoItem(String uid) {
        this(uid, null, 0, 0, null);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUid() {
        return uid;
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "width: %d height: %d quality: %s", width, height, quality);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public YoutubeVideoItem getAudioStream() {
        return audioStream;
    }

    /**
     * Also copies the stream's URL into audioUrl; passing null clears the stream but leaves
     * audioUrl as it was.
     */
    public void setAudioStream(YoutubeVideoItem audioStream) {
        this.audioStream = audioStream;
        if (audioStream != null) {
            this.audioUrl = this.audioStream.getUrl();
        }
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * Descending: for this width 1280 and another width 640, 640 - 1280 is negative, so the wider
     * item sorts first; equal widths compare heights the same way.
     */
    @Override
    public int compareTo(@NonNull VideoItem another) {
        if (width == another.width)
            return another.height - height;
        return another.width - width;
    }

    /**
     * These three checks return true for every instance.
     */
    public boolean hasSignature() {
        return true;
    }

    public boolean hasEncriptedSignature() {
        return true;
    }

    public boolean hasSignedStream() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor's read order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(quality);
        dest.writeString(uid);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(url);
        dest.writeString(audioUrl);
        dest.writeParcelable(audioStream, flags);
    }
}
