/*
 * Runs the friends screen: a list of profiles under a collapsible search bar, connected to the
 * rest of the app only through an EventBus. The list fragment asks for data through the
 * OnSocialRequestListener methods here, which pack arguments into a Bundle and post a
 * SocialRequestEvent; replies arrive as SocialProfileEvent, SocialFriendsEvent and
 * SocialFollowResultEvent and are handed back to the fragment. Both fragments are created in
 * onCreate and must exist before onStart registers the scene, and onStop unregisters it. Clicking
 * the search bar opens a text input scene whose result goes back into the search fragment.
 */
package in.bravebex.social.scenes;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.scenes.SimpleInputScene;
import com.bravebex.common.scenes.SimpleInputSceneBuilder;
import com.bravebex.common.utils.Constants;

import de.greenrobot.event.EventBus;

import in.bravebex.social.R;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialFollowResultEvent;
import in.bravebex.social.events.SocialFriendsEvent;
import in.bravebex.social.events.SocialProfileEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.fragments.FriendListFragment;
import in.bravebex.social.fragments.OnSocialRequestListener;
import in.bravebex.social.fragments.SearchFragment;
import in.bravebex.social.model.ProfileItem;

public class FriendsListScene
        extends ActionsScene
        implements OnSocialRequestListener,
                   FriendListFragment.OnProfileItemClickedListener,
                   SearchFragment.OnCollapseListener,
                   SearchFragment.SearchTextChangeListener,
                   OnControlClick {

    private String TAG = FriendsListScene.class.getSimpleName();

    private FriendListFragment friendListFragment;
    private SearchFragment searchFragment;

    /**
     * Defaults to the shared bus; setEventBus must run before onStart, since registration in
     * onStart and unregistration in onStop both use whichever bus is set at that moment.
     */
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Inactive scenes sit 3 units further away than the default distance used when active.
     */
    private static float INACTIVE_SCENE_Z = Constants.DEFAULT_SCENE_Z + 3.f;

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public FriendsListScene(final SceneManager sceneManager,
                            final ResourcesManager resourcesManager,
                            final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /**
     * Because the scene registers as sticky, a profile event posted before onStart is delivered at
     * registration. Only a loaded profile triggers the two follow-up requests; other statuses are
     * ignored.
     */
    public void onEvent(SocialProfileEvent event) {
        if (event.getStatus() == SocialBaseEvent.STATUS_LOADED) {
            friendListFragment.setProfile(event.getProfile());
            friendListFragment.requestFacebookFriends();
            friendListFragment.requestFollowedUsers();
        }
    }

    public void onEvent(SocialFriendsEvent event) {
        // Every status is forwarded unfiltered, along with the request's Bundle, leaving any
        // handling of status to the fragment.
        friendListFragment.handleSocialFriendsEventResponce(
                event.getBundle(),
                event.getFriends(),
                event.getStatus());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setRangeY(2.3561945f);
        setActiveSceneDistance(Constants.DEFAULT_SCENE_Z);
        setInactiveSceneDistance(INACTIVE_SCENE_Z);
        setInactiveSceneAlpha(.8f);

        // Background rectangle the size of the whole scene, added before the fragments.
        final RectangleControl rectControl = ControlsBuilder.createRectangle(0,
                0, 0, 0.5f, 0.5f, getWidth(), getHeight(), 0xFF1E1E1E, false);
        addControl(rectControl);
        //create friend list
        friendListFragment = new FriendListFragment(
                getSceneManager(), getResourcesManager(), getSoundManager());
        // The list starts 2 units down and is 2 units shorter than the scene, leaving the
        // 2-unit-tall band the search bar occupies; OnCollapseChanged restores or removes this
        // same offset.
        ControlsBuilder.setBaseProperties(friendListFragment, 0, 2.f, -0.1f, .5f, .5f, getWidth(), getHeight() - 2.f);
        friendListFragment.setSocialRequestListener(this);
        friendListFragment.setProfileItemClickedListener(this);
        friendListFragment.setArrowSize(2.5f);
        addControl(friendListFragment);

        searchFragment = new SearchFragment(getSceneManager(), getResourcesManager(),
                getSoundManager(), 0.1f, 0.1f, 0.1f);
        searchFragment.setAlpha(0.8f);
        ControlsBuilder.setBaseProperties(searchFragment, 0,
                -getHeight()/ 2.f, -0.1f, .5f, .0f, getWidth(),
                2.f);
        searchFragment.setAnimationDuration(400);
        searchFragment.setSearchClickListener(this);
        searchFragment.setOnCollapseListener(this);
        searchFragment.setTextListener(this);
        addControl(searchFragment);
    }

    @Override
    public void onSocialRequestPost(int request, int resourceIdentity, Bundle bundle) {
        eventBus.post(new SocialRequestEvent(request, resourceIdentity, bundle));
    }

    @Override
    public void onSocialRequestPost(int request, Bundle bundle) {
        // Requests without a resource identity use 0.
        eventBus.post(new SocialRequestEvent(request, 0, bundle));
    }

    @Override
    public void requestProfile() {
        // While no SocialRequestEvent subscriber is registered, this retries every 1000 ms. Once
        // one exists it asks for the own profile (request 0). new Handler() needs a Looper on the
        // calling thread.
        if (eventBus.hasSubscriberForEvent(SocialRequestEvent.class)) {
            onSocialRequestPost(SocialRequestEvent.REQUEST_PROFILE, new Bundle());
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        requestProfile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Each request Bundle carries the caller's id under "requestId", so it travels with the posted
     * SocialRequestEvent.
     */
    public Bundle createBundleForRequest(int requestId) {
        Bundle bundle = new Bundle();
        bundle.putInt("requestId", requestId);
        return bundle;
    }

    @Override
    public void onStart() {
        // friendListFragment must already exist (onCreate) before registering, because the onEvent
        // handlers use it. Registering comes before super.onStart(), which starts the fragment's
        // profile request, so that the reply cannot come first.
        sceneManager.setSkybox(resourcesManager.getCurrentSkybox());
        try {
            // EventBus throws if this object is already registered; the exception is only logged,
            // so onStart still completes.
            eventBus.registerSticky(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: the skybox is cleared and the scene unregistered, so events posted
        // after this no longer reach the fragment.
        getSceneManager().setSkybox(null);
        try {
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void requestFacebookFriends(int requestId, String userId) {
        Bundle bundle = createBundleForRequest(requestId);
        bundle.putString("userId", userId);
        onSocialRequestPost(SocialRequestEvent.REQUEST_FRIENDS, bundle);
    }

    @Override
    public void requestFollowedUsers(int requestId, String userId) {
        Bundle bundle = createBundleForRequest(requestId);
        // For userId "u1" the filter becomes "followers:$in:u1"; unlike the search request below,
        // this field list also asks for followers.
        bundle.putString("filter", String.format("followers:$in:%s", userId));
        bundle.putString("fields", "email,username,firstName,lastName,accessToken,connectionCount,followers");
        onSocialRequestPost(SocialRequestEvent.REQUEST_AVAILABLE_USERS, bundle);
    }

    @Override
    public void requestUserSearch(int requestId, String nameTemplate) {
        Bundle bundle = createBundleForRequest(requestId);
        // The typed text is escaped and wrapped in .* on both sides, so "a.b" becomes
        // "username:$regex:.*a\.b.*" and matches usernames containing a.b literally anywhere.
        bundle.putString("filter", String.format("username:$regex:.*%s.*", escapeRegex(nameTemplate)));
        bundle.putString("fields", "email,username,firstName,lastName,accessToken,connectionCount");
        bundle.putString("sort", "created");
        onSocialRequestPost(SocialRequestEvent.REQUEST_AVAILABLE_USERS, bundle);
    }

    /**
     * Puts a backslash before each regex metacharacter in the set and leaves other characters as
     * they are; "c++" becomes "c\+\+". Null input returns null.
     */
    private static String escapeRegex(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void onItemClicked(ProfileItem profileItem) {
    }

    /**
     * Follows the user of the row (request 16).
     */
    @Override
    public void onAddFriendItemClicked(ProfileItem profileItem) {
        Bundle bundle = new Bundle();
        // getUid never returns null, so the Bundle always gets a string, "" for a profile without
        // a uid.
        bundle.putString("userId", profileItem.getUid());
        onSocialRequestPost(SocialRequestEvent.REQUEST_FOLLOW, bundle);
    }

    /**
     * After a follow the followed users are asked for again, so the row's add button hides.
     */
    public void onEvent(SocialFollowResultEvent event) {
        if (event.getStatus() == SocialBaseEvent.STATUS_LOADED && event.getRequestType() == SocialRequestEvent.REQUEST_FOLLOW) {
            friendListFragment.requestFollowedUsers();
        }
    }

    @Override
    public void onSearchTextChange(String text) {
        friendListFragment.setSearchText(text);
        // Empty or null text also collapses the search bar; in both branches the list first
        // receives the text and then a search is requested.
        if (TextUtils.isEmpty(text)) {
            searchFragment.collapse(false);
            friendListFragment.requestUserSearch("");
        } else {
            friendListFragment.requestUserSearch(text);
        }
    }

    @Override
    public void OnCollapseChanged(boolean isCollapsed) {
        // With a scene height of 20, an expanded bar gives the list y 2 and height 18; collapsed,
        // the list takes y 0 and the full 20.
        float offsetY = isCollapsed ? 0.f : 2.f;
        friendListFragment.setSize(getWidth(), getHeight() - offsetY);
        friendListFragment.setY(offsetY);
    }

    @Override
    public void click(Control control) {
        // Only the search bar is handled; a click on any other control is ignored.
        if (control == searchFragment) {
            SimpleInputScene searchScene = SimpleInputSceneBuilder.getBuilder()
                    .withHomeActionButton()
                    .dismissOnFinish()
                    .withCompletionButtonText(getString(R.string.social_search_button))
                    .build(sceneManager, resourcesManager, soundManager,
                            new SimpleInputSceneBuilder.InputFinishListener() {
                                @Override
                                public void onInputFinish(String input) {
                                    searchFragment.onKeyboardTextChanged(input);
                                }
                            });
            showDialogue(searchScene, false);
        }
    }
}
