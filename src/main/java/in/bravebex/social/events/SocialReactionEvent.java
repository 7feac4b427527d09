/*
 * Status-only result event that adds nothing to the base fields.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialReactionEvent extends SocialBaseEvent {
	public SocialReactionEvent(int requestId, int status) {
		this(requestId, status, null);
	}

	public SocialReactionEvent(int requestId, int status, Bundle bundle) {
		super(requestId, status, bundle);
	}
}
