package in.bravebex.social.events;

/**
 * Asks the host UI to start sign-in. It carries no data; it is posted when an action needs a
 * signed-in user and the current session is anonymous or not authorised.
 */
public class SocialAuthRequestEvent {

    public SocialAuthRequestEvent() {
    }
}
