/*
 * Reports the outcome of an authentication attempt as a status code. On success it also carries
 * the profile, the list of security contexts and a token string. The shorter constructors leave
 * the profile, the contexts, the token and, in the one-argument form, the bundle null.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import com.bravebex.common.framework.security.ISecurityContext;

import in.bravebex.social.model.ProfileItem;

import java.util.List;

public class AuthenticatedEvent extends SocialBaseEvent {

	protected final ProfileItem profile;

    private final List<ISecurityContext> securityContexts;

    private final String bravebexToken;

	public AuthenticatedEvent(int status) {
		this(status, null, null, null, null);
	}

	public AuthenticatedEvent(int status, Bundle bundle) {
		this(status, bundle, null, null, null);
	}

    /**
     * The implicit super() call sets requestIdentity to -1, and no constructor here changes it.
     * The constructor then overwrites the inherited status and bundle directly.
     */
    public AuthenticatedEvent(int status, Bundle bundle, ProfileItem profile, List<ISecurityContext> securityContexts,
                              String bravebexToken) {
        this.status = status;
	    this.bundle = bundle;
        this.profile = profile;
        this.securityContexts = securityContexts;
        this.bravebexToken = bravebexToken;
	}

	public ProfileItem getProfile() {
		return profile;
	}

	public List<ISecurityContext> getSecurityContexts() {
		return securityContexts;
	}

    public String getBravebexToken() {
        return bravebexToken;
    }
}
