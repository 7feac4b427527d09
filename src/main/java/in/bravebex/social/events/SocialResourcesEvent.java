/*
 * Carries the outcome of a resource request: the request identity, a status, an optional Bundle, a
 * list of ResourceItem and a total count. The shorter constructors chain down to the full one,
 * which leaves the list null and the total 0.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialResourcesEvent extends SocialBaseEvent {

    protected final ArrayList<ResourceItem> list;
    protected final int total;

    public SocialResourcesEvent(int requestIdentity, int status) {
        this(requestIdentity, status, null);
    }

    public SocialResourcesEvent(int requestIdentity, int status, Bundle data) {
        this(requestIdentity, status, data, null, 0);
    }

    public SocialResourcesEvent(int requestIdentity, int status, Bundle data, ArrayList<ResourceItem> list, int total) {
        super(requestIdentity, status, data);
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
