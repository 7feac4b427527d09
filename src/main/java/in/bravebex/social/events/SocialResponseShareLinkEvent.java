/*
 * Carries the reply to a share-link request: the identity and status, the resource the link
 * belongs to, the link itself and an optional Bundle. Each shorter constructor adds a null for the
 * next missing argument, so a reply built without a link returns null from getLink.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialResponseShareLinkEvent extends SocialBaseEvent {

    private String link;
    private String resourceIdentity;

    public SocialResponseShareLinkEvent(int requestIdentity, int status, String resourceIdentity) {
        this(requestIdentity, status, resourceIdentity, null);
    }

    public SocialResponseShareLinkEvent(int requestIdentity, int status, String resourceIdentity, String link) {
        this(requestIdentity, status, resourceIdentity, link, null);
    }

    public SocialResponseShareLinkEvent(int requestIdentity, int status, String resourceIdentity, String link, Bundle data) {
        super(requestIdentity, status, data);
        this.resourceIdentity = resourceIdentity;
        this.link = link;
    }
    public String getResourceIdentity() {
        return resourceIdentity;
    }

    public String getLink() {
        return link;
    }
}
