/*
 * Result event with an integer request type. Its constructors take status before identity, and the
 * two-argument form leaves requestType 0.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialMarkTopFriendResultEvent extends SocialBaseEvent {
    private int requestType;

    public SocialMarkTopFriendResultEvent(int status, int requestIdentity) {
        super(requestIdentity, status, null);
    }

    public SocialMarkTopFriendResultEvent(int status, int requestIdentity, Bundle bundle, int requestType) {
        super(requestIdentity, status, bundle);
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }
}
