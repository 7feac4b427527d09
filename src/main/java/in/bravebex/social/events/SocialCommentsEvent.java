/*
 * Result of loading comments, with the items and a total count. The two shorter constructors leave
 * the list null and the total 0, so callers must check for null before reading the list of a
 * loading or failed event.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialCommentsEvent extends SocialBaseEvent {
    protected final ArrayList<ResourceItem> list;
    protected final int total;

    public SocialCommentsEvent(int requestId, int status) {
        this(requestId, status, null, null, 0);
    }

    public SocialCommentsEvent(int requestId, int status, Bundle bundle) {
        this(requestId, status, bundle, null, 0);
    }

    public SocialCommentsEvent(int requestId, int status, Bundle bundle, ArrayList<ResourceItem> list, int total) {
        super(requestId, status, bundle);
        this.list = list;
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<ResourceItem> getList() {
        return list;
    }
}
