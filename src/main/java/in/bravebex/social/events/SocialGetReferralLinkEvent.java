/*
 * Result of a referral link request. The shorter constructors set the url to "" rather than null,
 * so a failed or loading event still returns a non-null string.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialGetReferralLinkEvent extends SocialBaseEvent {
    private final String url;

    public SocialGetReferralLinkEvent(int requestId, int status) {
        this(requestId, status, null);
    }

	public SocialGetReferralLinkEvent(int requestId, int status, Bundle bundle) {
        this(requestId, status, bundle, "");
	}

    public SocialGetReferralLinkEvent(int requestId, int status, Bundle bundle, String url) {
		super(requestId, status, bundle);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
