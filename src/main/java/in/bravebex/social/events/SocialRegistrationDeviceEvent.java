/*
 * Status-only result event that adds no data to the base fields.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialRegistrationDeviceEvent extends SocialBaseEvent {
	public SocialRegistrationDeviceEvent(int requestId, int status) {
		this(requestId, status, null);
	}

	public SocialRegistrationDeviceEvent(int requestId, int status, Bundle bundle) {
		super(requestId, status, bundle);
	}
}
