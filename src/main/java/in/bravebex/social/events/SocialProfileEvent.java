/*
 * Result of a profile load. The profile is null unless the four-argument constructor is used, so
 * callers must check for null on loading or failed events.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.ProfileItem;

public class SocialProfileEvent extends SocialBaseEvent {
    protected final ProfileItem profile;

    public SocialProfileEvent(int requestId, int status) {
        super(requestId, status);
        this.profile = null;
    }

    public SocialProfileEvent(int requestId, int status, Bundle bundle) {
        super(requestId, status, bundle);
        this.profile = null;
    }

    public SocialProfileEvent(int requestId, int status, Bundle bundle, ProfileItem profile) {
        super(requestId, status, bundle);
        this.profile = profile;
    }

    public ProfileItem getProfile() {
        return profile;
    }
}
