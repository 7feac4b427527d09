package in.bravebex.social.model;

import com.google.gson.annotations.SerializedName;

/**
 * State of the playing remote video, sent as the JSON body of an add-bookmark request. The JSON
 * names match the keys VideoPlayerSceneBase.fillVideoInfo puts in the equivalent Bundle. Gson
 * leaves null fields out, so the shorter constructor sends no quality, width or height, as the
 * Bundle form does when no stream is selected.
 */
public class RemoteVideoPayloadData {

    @SerializedName("resourceid")
    private final String resourceId;
    @SerializedName("title")
    private final String title;
    @SerializedName("icon")
    private final String icon;
    @SerializedName("position")
    private final long position;
    @SerializedName("duration")
    private final long duration;
    @SerializedName("volume")
    private final float volume;
    @SerializedName("isplaying")
    private final boolean isPlaying;
    @SerializedName("quality")
    private final String quality;
    @SerializedName("width")
    private final Integer width;
    @SerializedName("height")
    private final Integer height;
    /**
     * Projection and layout, for example {"360", "flat"}. Null for an unknown mode.
     */
    @SerializedName("metaTags")
    private final String[] metaTags;
    @SerializedName("ownerFacebookId")
    private final String ownerFacebookId;
    @SerializedName("facebookScope")
    private final String facebookScope;

    /**
     * For a video with no selected stream: quality, width and height are left out.
     */
    public RemoteVideoPayloadData(String resourceId, String title, String icon,
                                  long position, long duration, float volume, boolean isPlaying,
                                  String[] metaTags, String ownerFacebookId, String facebookScope) {
        this(resourceId, title, icon, position, duration, volume, isPlaying,
                null, null, null, metaTags, ownerFacebookId, facebookScope);
    }

    public RemoteVideoPayloadData(String resourceId, String title, String icon,
                                  long position, long duration, float volume, boolean isPlaying,
                                  String quality, int width, int height,
                                  String[] metaTags, String ownerFacebookId, String facebookScope) {
        this(resourceId, title, icon, position, duration, volume, isPlaying,
                quality, Integer.valueOf(width), Integer.valueOf(height), metaTags, ownerFacebookId, facebookScope);
    }

    private RemoteVideoPayloadData(String resourceId, String title, String icon,
                                   long position, long duration, float volume, boolean isPlaying,
                                   String quality, Integer width, Integer height,
                                   String[] metaTags, String ownerFacebookId, String facebookScope) {
        this.resourceId = resourceId;
        this.title = title;
        this.icon = icon;
        this.position = position;
        this.duration = duration;
        this.volume = volume;
        this.isPlaying = isPlaying;
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.metaTags = metaTags;
        this.ownerFacebookId = ownerFacebookId;
        this.facebookScope = facebookScope;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Null when built without a stream.
     */
    public String getQuality() {
        return quality;
    }

    /**
     * 0 when built without a stream.
     */
    public int getWidth() {
        return width == null ? 0 : width;
    }

    public int getHeight() {
        return height == null ? 0 : height;
    }

    public String[] getMetaTags() {
        return metaTags;
    }

    public String getOwnerFacebookId() {
        return ownerFacebookId;
    }

    public String getFacebookScope() {
        return facebookScope;
    }
}
