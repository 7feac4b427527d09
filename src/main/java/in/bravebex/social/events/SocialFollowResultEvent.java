/*
 * Result event that adds an integer request type to the base fields. The constructors take status
 * before requestIdentity, the reverse of the base class.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialFollowResultEvent extends SocialBaseEvent {
	private int requestType;

	/**
	 * The requestType stays 0 here, the same value the three-argument form passes.
	 */
	public SocialFollowResultEvent(int status, int requestIdentity) {
		super(requestIdentity, status, null);
	}

	public SocialFollowResultEvent(int status, int requestIdentity, Bundle bundle) {
		this(status, requestIdentity, bundle, 0);
	}

	public SocialFollowResultEvent(int status, int requestIdentity, Bundle bundle, int requestType) {
		super(requestIdentity, status, bundle);
		this.requestType = requestType;
	}

	public int getRequestType() {
		return requestType;
	}
}
