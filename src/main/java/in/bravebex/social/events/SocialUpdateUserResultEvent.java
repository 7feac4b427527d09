/*
 * Holds only a request identity, a status and, through the second constructor, a Bundle, all
 * handed straight to SocialBaseEvent.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialUpdateUserResultEvent extends SocialBaseEvent {

    public SocialUpdateUserResultEvent(int requestIdentity, int status) {
        super(requestIdentity, status);
    }

    public SocialUpdateUserResultEvent(int requestIdentity, int status, Bundle data) {
        super(requestIdentity, status, data);
    }
}
