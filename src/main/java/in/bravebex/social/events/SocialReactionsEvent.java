/*
 * Result of loading reactions, with the items and a total count. getUniqueList filters the stored
 * list without changing it. The shorter constructors leave the list null, which getUniqueList
 * treats as empty.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ResourceItem;

import java.util.ArrayList;

public class SocialReactionsEvent extends SocialBaseEvent {
    protected final ArrayList<ResourceItem> list;
    protected final int total;

    public SocialReactionsEvent(int requestId, int status) {
        this(requestId, status, null, null, 0);
    }

    public SocialReactionsEvent(int requestId, int status, Bundle bundle) {
        this(requestId, status, bundle, null, 0);
    }

    public SocialReactionsEvent(int requestId, int status, Bundle bundle, ArrayList<ResourceItem> list, int total) {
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

    /**
     * Keeps the first item for each payload "uid" in the original order. Items without a uid are
     * always kept, because null is never checked against the seen list. For example, uids a, b, a,
     * null, null give a, b, null, null. The check is a linear search, so the cost grows with the
     * square of the list size.
     */
    public ArrayList<ResourceItem> getUniqueList() {
        ArrayList<String> resourceIds = new ArrayList<>();
        ArrayList<ResourceItem> result = new ArrayList<>();

        if (list != null) {
            for (ResourceItem item : list) {
                String resourceID = item.getPayload().getString("uid", null);
                if (resourceID != null && resourceIds.contains(resourceID)) {
                    continue;
                }
                resourceIds.add(resourceID);

                result.add(item);
            }
        }

        return result;
    }
}
