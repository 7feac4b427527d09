/*
 * Result of a friends load, carrying profiles and a total count. The shorter constructors leave
 * the list null and the total 0; the field initializer of 0 is always overwritten by the
 * constructor.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ProfileItem;

import java.util.ArrayList;

public class SocialFriendsEvent extends SocialBaseEvent {
    protected final ArrayList<ProfileItem> list;
    protected int total = 0;

    public SocialFriendsEvent(int requestId, int status, Bundle bundle,
                              ArrayList<ProfileItem> list, int total) {
        super(requestId, status, bundle);
        this.list = list;
        this.total = total;
    }

    public SocialFriendsEvent(int requestId, int status) {
        this(requestId, status, null, null, 0);
    }

    public SocialFriendsEvent(int requestId, int status, Bundle bundle) {
        this(requestId, status, bundle, null, 0);
    }

    public ArrayList<ProfileItem> getFriends() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}
