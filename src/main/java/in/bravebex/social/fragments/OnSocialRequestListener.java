/*
 * Declares request callbacks; the two onSocialRequestPost overloads differ only in whether a
 * request identity comes with the type and bundle.
 */
package in.bravebex.social.fragments;

import android.os.Bundle;

/**
 * Callbacks through which fragments ask for social data.
 */
public interface OnSocialRequestListener {
    void requestProfile();
    void requestFacebookFriends(int requestId, String userId);
    void requestFollowedUsers(int requestId, String userId);
    void requestUserSearch(int requestId, String searchText);

    void onSocialRequestPost(int requestType, int requestIdentity, Bundle data);
    void onSocialRequestPost(int requestType, Bundle data);
}
