package in.bravebex.social.fragments;

import android.os.Bundle;

/**
 * Callbacks through which fragments ask for social data. offset selects the position within paged
 * results.
 */
public interface OnSocialRequestListener {
    void requestProfile();
    void requestFacebookFriends(int offset, String action);
    void requestFollowedUsers(int offset, String action);
    void requestUserSearch(int offset, String action);

    void onSocialRequestPost(int requestType, int offset, Bundle data);
    void onSocialRequestPost(int requestType, Bundle data);
}
