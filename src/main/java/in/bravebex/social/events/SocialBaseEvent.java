/*
 * Common base for result events: a status code, the identity of the request being answered (so a
 * listener can match the reply to its request) and an optional Bundle. The fields are protected
 * and not final, which lets subclasses assign them directly.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialBaseEvent {
	public static final int STATUS_LOADING = 0;
	public static final int STATUS_LOADED = 1;
	public static final int STATUS_FAILED = 2;
    public static final int STATUS_NOT_AUTHORIZED = 3;
	
	protected int requestIdentity;
	protected Bundle bundle;
	protected int status;
	
	/**
	 * Identity -1 and STATUS_LOADING; subclasses that assign fields directly start from these
	 * values.
	 */
	public SocialBaseEvent() {
		this(-1, STATUS_LOADING, null);
	}
	
	public SocialBaseEvent(int requestIdentity, int status) {
		this(requestIdentity, status, null);
	}
	public SocialBaseEvent(int requestIdentity, int status, Bundle bundle) {
		this.requestIdentity = requestIdentity;
		this.bundle = bundle;
		this.status = status;
	}

    public int getStatus() {
        return status;
    }

    public Bundle getBundle() {
        return bundle;
    }
	
	public int getRequestIdentity() {
		return requestIdentity;
	}
}
