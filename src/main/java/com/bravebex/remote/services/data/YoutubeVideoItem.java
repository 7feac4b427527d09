package com.bravebex.remote.services.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One stream of a YouTube video, as its stream list gives it: the format tag (itag) and mime type
 * beside the size, quality and URL. A stream listed without a URL is not signed yet: its URL is
 * looked up again by its itag before it plays.
 */
public class YoutubeVideoItem extends VideoItem {
    public static final Parcelable.Creator<YoutubeVideoItem> CREATOR
            = new Parcelable.Creator<YoutubeVideoItem>() {
        public YoutubeVideoItem createFromParcel(Parcel in) {
            return new YoutubeVideoItem(in);
        }

        public YoutubeVideoItem[] newArray(int size) {
            return new YoutubeVideoItem[size];
        }
    };

    private final int itag;
    private final String mime;

    public YoutubeVideoItem(String uid, String url, int height, int width, String quality, int itag, String mime) {
        super(uid, url, height, width, quality);
        this.itag = itag;
        this.mime = mime;
    }

    protected YoutubeVideoItem(Parcel in) {
        super(in);
        itag = in.readInt();
        mime = in.readString();
    }

    public int getItag() {
        return itag;
    }

    public String getMime() {
        return mime;
    }

    @Override
    public boolean hasSignedStream() {
        return !TextUtils.isEmpty(getUrl());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(itag);
        dest.writeString(mime);
    }
}
