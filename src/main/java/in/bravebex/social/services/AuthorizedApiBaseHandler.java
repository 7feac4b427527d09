/*
 * Base for handlers that need the signed-in user's credentials. The constructor passes its
 * executor to AsyncThreadHandler. onEvent caches the token, the security contexts and the profile
 * from each AuthenticatedEvent that is not still loading, and subclasses read them through the
 * getters. Until such an event arrives, every getter returns null.
 */
package in.bravebex.social.services;

import com.bravebex.common.framework.security.ISecurityContext;
import com.bravebex.common.services.IHostedHandler;
import com.bravebex.infrastructure.services.AsyncThreadHandler;
import com.bravebex.social.services.FacebookSecurityContext;

import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.model.ProfileItem;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AuthorizedApiBaseHandler extends AsyncThreadHandler implements IHostedHandler {

    private String bravebexToken;
    private ProfileItem profile;
    private List<ISecurityContext> securityContext;

    protected AuthorizedApiBaseHandler(final ExecutorService threadExecutor) {
        super(threadExecutor);
    }

    @Override
    public boolean requireRegisterSticky() {
        return true;
    }

    protected String getToken() {
        return bravebexToken;
    }

    protected ProfileItem getProfile() {
        return profile;
    }

    /**
     * Returns the first FacebookSecurityContext in the cached list. Returns null when no list is
     * cached yet or when none of its entries is one.
     */
    public FacebookSecurityContext getFacebookContext() {
        if (securityContext == null) return null;
        for (ISecurityContext item : securityContext) {
            if (item instanceof FacebookSecurityContext) {
                return (FacebookSecurityContext) item;
            }
        }
        return null;
    }

    public void onEvent(final AuthenticatedEvent event) {
        if (event.getStatus() == SocialBaseEvent.STATUS_LOADING) return; // "in progress" events carry no login
        // A non-loading event replaces all three values together, so a later event that carries
        // nulls clears what an earlier one set.
        bravebexToken = event.getBravebexToken();
        securityContext = event.getSecurityContexts();
        profile = event.getProfile();
    }
}
