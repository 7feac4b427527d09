/*
 * Status-only result event: it adds nothing to the base identity, status and bundle.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialIncreaseReferralCountEvent extends SocialBaseEvent {
    public SocialIncreaseReferralCountEvent(int requestId, int status) {
        this(requestId, status, null);
    }

    public SocialIncreaseReferralCountEvent(int requestId, int status, Bundle bundle) {
        super(requestId, status, bundle);
    }
}
