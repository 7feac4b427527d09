package in.bravebex.social.model;

import android.os.Bundle;

/**
 * One notification from the events list. The id is fixed at construction; the other fields are
 * filled by the parser and stay null (or false, 0) when the server left them out.
 */
public class EventItem {

    private final String id;
    private String type = null;
    private String creator = null;
    private String creatorUid = null;
    private String target = null;
    private String targetUid = null;
    private long created = 0L;
    private Bundle payload = null;
    private boolean isRead = false;
    private boolean isFollowing = false;

    public EventItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Username of the user who caused the event.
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

    /**
     * Username of the user the event is about.
     */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetUid() {
        return targetUid;
    }

    public void setTargetUid(String targetUid) {
        this.targetUid = targetUid;
    }

    /**
     * Milliseconds on the device clock.
     */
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

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }
}
