package in.bravebex.social.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * One server resource (a comment, a reaction or a reacted video) as built by the social
 * subhandlers. payload holds the resource fields as a Bundle and stays null until set. creator and
 * creatorUid stay null when the server sent no user object.
 */
public class ResourceItem {

    private String id = null;
    private String type = null;
    private String creator = null;
    private String creatorUid = null;
    /**
     * Milliseconds on the device clock. The parsers have already removed the server clock offset.
     */
    private long created = 0L;
    private Bundle payload = null;
    private List<String> badges = new ArrayList<>();

    public ResourceItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The creator's username.
     */
    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    public void setCreatorUid(String creatorUid) {
        this.creatorUid = creatorUid;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public Bundle getPayload() {
        return payload;
    }

    public void setPayload(Bundle payload) {
        this.payload = payload;
    }

    /**
     * The creator's badges. Empty, not null, when none were sent. The stored list is returned
     * as is.
     */
    public List<String> getBadges() {
        return badges;
    }

    public void setBadges(List<String> badges) {
        this.badges = badges;
    }
}
