/*
 * Holds only a request identity and status, passed to SocialBaseEvent.
 */
package in.bravebex.social.events;

public class SocialUserPhonesSharingEvent extends SocialBaseEvent {

    public SocialUserPhonesSharingEvent(int requestIdentity, int status) {
        super(requestIdentity, status);
    }
}
