/*
 * Result of a feed load, carrying the feed items and a total count. The three-argument form leaves
 * the items null and the total 0.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.FeedItem;

import java.util.ArrayList;

public class SocialFeedEvent extends SocialBaseEvent {
    private final ArrayList<FeedItem> items;
    private final int total;

    /**
     * Assigns the inherited fields after the implicit super() call, which had set identity -1 and
     * STATUS_LOADING; the end state matches the three-argument base constructor.
     */
    public SocialFeedEvent(int requestIdentity, int status, Bundle bundle, ArrayList<FeedItem> feedItemArrayList, int total) {
        this.requestIdentity = requestIdentity;
        this.status = status;
        this.bundle = bundle;
        this.items = feedItemArrayList;
        this.total = total;
    }

    public SocialFeedEvent(int requestIdentity, int status, Bundle bundle) {
        this(requestIdentity, status, bundle, null, 0);
    }

    public ArrayList<FeedItem> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
