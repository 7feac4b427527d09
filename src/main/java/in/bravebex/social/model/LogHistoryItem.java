/*
 * Carries one history entry as a SocialBaseEvent: an id, a created value, a title, an icon string,
 * meta tags and an optional Bundle payload. Every field is set once by a constructor and only read
 * afterwards.
 */
package in.bravebex.social.model;

import android.os.Bundle;

import in.bravebex.social.events.SocialBaseEvent;

public class LogHistoryItem extends SocialBaseEvent {

    private String uid;
    private long created;
    private String title;
    private String icon;
    private String[] metaTags;
    private Bundle payload;

    public LogHistoryItem(String uid, long created, String title, String icon, String[] metaTags) {
        // The five-argument form leaves payload null, so callers of getPayload must expect null.
        this(uid, created, title, icon, metaTags, null);
    }

    public LogHistoryItem(String uid, long created, String title,
                          String icon, String[] metaTags, Bundle payload) {
        this.uid = uid;
        this.created = created;
        this.title = title;
        this.icon = icon;
        this.metaTags = metaTags;
        this.payload = payload;
    }

    public String getUid() {
        return uid;
    }

    public long getCreated() {
        return created;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String[] getMetaTags() {
        return metaTags;
    }

    public Bundle getPayload() {
        return payload;
    }
}
