/*
 * Defines the integer request type codes for social requests and an event that carries a type
 * (requestMean), an identity and an optional Bundle. Every constructor forwards to
 * AbstractRequestEvent, and the two overloads that take no identity pass -1 in its place.
 */
package in.bravebex.social.events;

import android.os.Bundle;

public class SocialRequestEvent extends AbstractRequestEvent {
    /**
     * Codes here are 0, 2 to 32 and 41, and UploadRequestEvent's codes start at 110; a new code
     * that reuses an existing value could not be told apart from it by number.
     */
    public final static int REQUEST_PROFILE = 0;
    public final static int REQUEST_FRIENDS = 2;
    public final static int REQUEST_REACTIONS_SUMMARY = 3;
    public final static int REQUEST_ADD_REACTION = 4;
    public final static int REQUEST_REMOVE_REACTION = 5;
    public final static int REQUEST_EVENTS = 6;
    public final static int REQUEST_RESOURCES = 7;
    public final static int REQUEST_REACTIONS = 8;
    public final static int REQUEST_FEEDBACK = 9;
    public final static int REQUEST_COMMENTS_TIMELINE = 10;
    public final static int REQUEST_COMMENTS = 11;
    public final static int REQUEST_SEND_RESOURCE = 12;
    public final static int REQUEST_AVAILABLE_USERS = 13;
    public final static int REQUEST_FOLLOWING_USERS = 14;
    public final static int REQUEST_FOLLOWERS = 15;
    public final static int REQUEST_FOLLOW = 16;
    public final static int REQUEST_UNFOLLOW = 17;
    public final static int REQUEST_FEED = 18;
    public final static int REQUEST_READ_EVENT = 19;
    public final static int REQUEST_LOG_HISTORY = 20;
    public final static int REQUEST_ADD_TOP_FRIEND = 21;
    public final static int REQUEST_REMOVE_TOP_FRIEND = 22;
    public final static int REQUEST_UPDATE_USER_INFO = 23;
    public final static int REQUEST_BUDDIES = 24;
    public final static int REQUEST_PUSH_TOPICS = 25;
    public final static int REQUEST_REGISTRATION_DEVICE = 26;
    public final static int REQUEST_INCREASE_REFERRALS_COUNT = 27;
    public static final int REQUEST_REFERRAL_LINK = 28;
    public static final int REQUEST_SHARE_LINK = 29;
    public static final int REQUEST_REPORT_RESOURCE = 30;
    public static final int REQUEST_REACTED_RESOURCES = 31;
    public static final int REQUEST_SHARE_USER_PHONES = 32;

    public static final int REQUEST_DIVE = 41;

    public SocialRequestEvent(int requestMean, int requestIdentity) {
        super(requestMean, requestIdentity);
    }
    public SocialRequestEvent(int requestMean, int requestIdentity, Bundle data) {
        super(requestMean, requestIdentity, data);
    }
    /**
     * Events built through either identity-less constructor all share the identity value -1.
     */
    public SocialRequestEvent(int requestMean) {
        super(requestMean, -1);
    }
    public SocialRequestEvent(int requestMean, Bundle data) {
        super(requestMean, -1, data);
    }
}
