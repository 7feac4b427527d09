/*
 * Reports the result of sending a resource as a request identity, a status and an optional Bundle
 * that defaults to null.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialSendResourceResultEvent extends SocialBaseEvent {

    public SocialSendResourceResultEvent(int requestIdentity, int status) {
        this(requestIdentity, status, null);
    }

    public SocialSendResourceResultEvent(int requestIdentity, int status, Bundle data) {
        super(requestIdentity, status, data);
    }
}
