/*
 * Result of loading event items, returned by getNotifications together with a total count. Every
 * constructor relies on the implicit no-argument super(), which sets identity -1 and
 * STATUS_LOADING, and then overwrites the identity, status and bundle. The two shorter
 * constructors leave the list null and the total 0.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.EventItem;

import java.util.ArrayList;

public class SocialEventsEvent extends SocialBaseEvent {
    protected final ArrayList<EventItem> list;
    protected final int total;

    public SocialEventsEvent(int requestIdentity, int status) {
        this.status = status;
        this.bundle = null;
        this.list = null;
        this.total = 0;

        this.requestIdentity = requestIdentity;
    }

    public SocialEventsEvent(int requestIdentity, int status, Bundle bundle) {
        this.status = status;
        this.bundle = bundle;
        this.list = null;
        this.total = 0;

        this.requestIdentity = requestIdentity;
    }

    public SocialEventsEvent(int requestIdentity, int status, Bundle bundle, ArrayList<EventItem> list, int total) {
        this.status = status;
        this.bundle = bundle;
        this.list = list;
        this.total = total;

        this.requestIdentity = requestIdentity;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<EventItem> getNotifications() {
        return list;
    }
}
