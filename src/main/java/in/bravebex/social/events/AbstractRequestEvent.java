/*
 * Base for request events that carry a request kind code, a caller-chosen identity that ties the
 * request to its reply, and a Bundle of extra arguments. The bundle is never null, because a null
 * argument is replaced with an empty Bundle.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public abstract class AbstractRequestEvent {
	protected final int requestMean;
	protected final int requestIdentity;
	protected final Bundle bundle;
	protected AbstractRequestEvent(int requestMean, int requestIdentity) {
		this(requestMean, requestIdentity, new Bundle(0));
	}

	protected AbstractRequestEvent(int requestMean, int requestIdentity, Bundle bundle) {
		this.requestMean = requestMean;
        this.requestIdentity = requestIdentity;
        this.bundle = bundle != null ? bundle : new Bundle();
    }

	public int getRequestMean() {
		return requestMean;
	}

	public Bundle getBundle() {
		return bundle;
	}
    public int getRequestIdentity() {
        return requestIdentity;
    }
}
