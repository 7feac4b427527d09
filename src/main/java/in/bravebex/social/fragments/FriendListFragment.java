/*
 * Shows a paged, one-column list of social profiles with arrow buttons, page dots and a status
 * label. The list comes either from a locally merged list of friends and followed users or from a
 * remote user search. Requests go out through the OnSocialRequestListener, each tagged with a
 * fresh id from SocialConstants.mNextId. Answers come back through
 * handleSocialFriendsEventResponce, which matches each id against the latest request of its kind
 * and drops the rest. The page menu's adapter reads the shared items, friendProfiles and
 * followedProfiles fields when it binds rows, and loads avatars with Picasso. init must run before
 * onStart, any answer or any update call, since it creates the label, menu and buttons those use;
 * setProfile and setSocialRequestListener must come before the request methods, which otherwise
 * log and return.
 */
package in.bravebex.social.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.PageDotsControl;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.menus.AbstractPageMenuControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.utils.HLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.views.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Custom FrameLayout control. init reads arrowSize, arrowsY and the row count to size the cells
 * and place the arrows, so set those before init runs.
 */
public class FriendListFragment extends FrameLayout {
    private static final String TAG = FriendListFragment.class.getSimpleName();

    /**
     * Passed as the arrow buttons' control uids and switched on in actionClick.
     */
    private static final int ID_ARROW_LEFT = 0;
    private static final int ID_ARROW_RIGHT = 1;
    /**
     * Minimum gap in ms between two accepted arrow clicks; a second click 300 ms after the first
     * is ignored.
     */
    private static final long CHANGE_PAGE_TIMEOUT = 500L;

    private static final long SHOW_ANIMATION_DELAY = 250L;
    private static final long SHOW_ANIMATION_TIME = 200L;
    private static final long HIDE_ANIMATION_TIME = 200L;

    /**
     * Extra start delay in ms per row and per column, so cells appear one after another. With the
     * adapter's single column only the row shift applies: rows 0, 1 and 2 start after 250, 300 and
     * 350 ms.
     */
    private static final long ANIMATION_COLUMN_SHIFT = 25L;
    private static final long ANIMATION_ROW_SHIFT = 50L;

    /**
     * Horizontal offsets in scene units: a shown cell starts 3 to the right of its slot, and a
     * hidden one ends 3 to the left.
     */
    private static final float SHOW_ANIMATION_START_X = 3f;
    private static final float HIDE_ANIMATION_END_X = -3f;

    private final LayoutInflater inflater;
    private final Picasso picasso;
    private final Handler handler;
    /**
     * Size Picasso resizes avatars to, before centerInside fits them.
     */
    private int previewWidth = 128;
    private int previewHeight = 128;
    /**
     * Holds each target while its load is pending. An entry is removed when its load finishes or
     * fails, or when a newer request replaces it for the same image view.
     */
    private HashSet<Target> picassoTargets = new HashSet<Target>();
    /**
     * Latest target for each image view, guarded by its own lock. Menu cells are reused for
     * different profiles, so callbacks from any other target for that view are ignored.
     */
    private final HashMap<ImageView, Target> imageTargets = new HashMap<ImageView, Target>();

    private AbstractPageMenuControl<ProfileItemHolder> menu;
    private PageDotsControl pageDotsControl;
    private ButtonControl prevButton;
    private ButtonControl nextButton;
    private TextboxControl emptyLabel;
    private ProfileItem profile = null;

    private OnProfileItemClickedListener profileItemClickedListener;
    private AbstractPageMenuControl.AbstractPageMenuAdapter<ProfileItemHolder> adapter;
    private Bitmap previewBitmap;
    private OnSocialRequestListener socialRequestListener;


    /**
     * Id of the latest request of each kind, or -1 until one is sent. A response whose id matches
     * none of them is ignored.
     */
    private int friendsRequestId = -1;
    private int followedRequestId = -1;
    private int userSearchRequestId = -1;
    /**
     * Status of the latest search answer as a SocialBaseEvent code. Before any answer it is -1,
     * and update then leaves the label text unchanged.
     */
    private int status = -1;
    private int rows = 3;
    private int columns = 3;

    private float addButtonSize = 1.7f;
    /**
     * Zero means init computes the arrows' y as the middle of the menu area; a non-zero value set
     * before init is kept.
     */
    private float arrowsY = 0;
    private float dotsY = 0;
    private float dotSize = 0.5f;
    private float arrowSize = 1.5f;

    /**
     * Time of the last accepted arrow click; 0 lets the first click through at once.
     */
    private long lastPageChangeTime = 0;
    /**
     * Set by a search answer and cleared by onUpdate, which then refreshes the arrows and dots on
     * the next frame update.
     */
    private boolean updateButtons = false;
    /**
     * Whether the latest friends and followed requests have been answered. The combined list is
     * built only once both are true.
     */
    private boolean friendsRecieved = false;
    private boolean followedReceived = false;

    private ArrayList<ProfileItem> friendProfiles = null;
    private ArrayList<ProfileItem> followedProfiles = null;

    /**
     * Rows the menu shows: the latest search answer or the merged list. It is null until the first
     * one, and the adapter counts null as empty.
     */
    private ArrayList<ProfileItem> items = null;
    /**
     * Decides only whether completing both lists rebuilds the combined view. requestUserSearch
     * takes its text as a parameter and never writes it here.
     */
    private String searchText = "";

    public FriendListFragment(final SceneManager sceneManager,
                              final ResourcesManager resourcesManager,
                              final SoundManager soundManager) {
        super(sceneManager,
                resourcesManager,
                soundManager);

        inflater = LayoutInflater.from(resourcesManager.getContext());

        picasso = Picasso.with(resourcesManager
                .getContext());
        // Picasso loads and cancels are posted to this main-looper handler.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts with empty friend and followed lists, so a merge made before their answers yields
     * nothing. Then it asks the listener for the profile and refreshes the label. The received
     * flags are left as they were.
     */
    @Override
    public void onStart() {
        super.onStart();

        friendProfiles = new ArrayList<ProfileItem>();
        followedProfiles = new ArrayList<ProfileItem>();
        if (socialRequestListener != null) {
            socialRequestListener.requestProfile();
        }
        update();
    }

    /**
     * Routes one answer by the requestId in the bundle. A friends or followed answer is stored;
     * once both are in, the merged list is rebuilt through requestUserSearch("") or the current
     * rows are bound again. A search answer replaces items and status, refreshes the label,
     * rewinds to the first page and flags the arrows for onUpdate.
     */
    public void handleSocialFriendsEventResponce(Bundle result, ArrayList<ProfileItem> profiles, int status) {
        int requestId = result.getInt("requestId");
        if (profiles == null) {
            // Status 0 (under way) and 2 (failed) come without a list. Only a search shows the
            // loading state; the lists it merges wait for their answers.
            if (status == SocialBaseEvent.STATUS_LOADING && requestId != userSearchRequestId) {
                return;
            }
            // A failed answer, or a loading answer to the search, counts as an empty list. The
            // label then shows the error or loading text at alpha 1.
            profiles = new ArrayList<ProfileItem>();
        }
        if ((requestId == friendsRequestId) || (requestId == followedRequestId)) {
            if (friendsRequestId == requestId) {
                friendProfiles = profiles;
                friendsRecieved = true;
            }
            if (followedRequestId == requestId) {
                followedProfiles = profiles;
                followedReceived = true;
            }
            // Once both lists are in and no search text is set, the combined list is shown. A
            // text search keeps its results.
            if (followedReceived && friendsRecieved && TextUtils.isEmpty(searchText)) {
                // Calls back into this method synchronously, with a fresh search id, taking the
                // search branch below.
                requestUserSearch("");
            } else if (followedReceived && friendsRecieved) {
                // The search's rows are bound again, so a new follow hides its add button.
                menu.notifyDataSetChanged();
            }
        } else if (requestId == userSearchRequestId) {
            this.items = profiles;
            this.status = status;
            update();
            HLog.d("search result size: " + items.size());
            menu.notifyDataSetChanged();

            // Rewinds to the first page, since the old index may point past the end of the new
            // list.
            if (menu.getIndex() != 0) {
                menu.setIndex(0);
            }

            updateButtons = true;
        }
    }

    public void setProfile(ProfileItem profile) {
        this.profile = profile;
    }

    /**
     * Compares by identity under the map's lock. It is true only for the last target requestImage
     * registered for this view.
     */
    private boolean isCurrentTarget(ImageView imageView, Target target) {
        synchronized (imageTargets) {
            return imageTargets.get(imageView) == target;
        }
    }

    /**
     * The label text follows status. For example, LOADED with 5 items gives alpha 0; LOADED with 0
     * items shows the empty-search text; status -1 keeps the current text, empty after init, at
     * alpha 1.
     */
    private void update() {
        if (status == SocialBaseEvent.STATUS_LOADING) {
            emptyLabel.setText(getLoadingString());
        } else if (status == SocialBaseEvent.STATUS_LOADED) {
            emptyLabel.setText(getEmptySearchString());
        } else if (status == SocialBaseEvent.STATUS_FAILED) {
            emptyLabel.setText(getSearchErrorString());
        }

        // the label is hidden only when results were loaded and are not empty
        float alpha = ((status == SocialBaseEvent.STATUS_LOADED) && (items != null) && !items.isEmpty()) ? 0f : 1f;
        emptyLabel.setAlpha(alpha);
    }

    /**
     * Builds the label, menu, page dots and arrows from the control's own size. With the defaults
     * the dots band is dotSize + 0.4 = 0.9 high. A 9.9-high control then gives the menu 9.0, so 3
     * rows make cells 3.0 high, and arrowsY becomes 0.9 + 4.5 = 5.4.
     */
    @Override
    public void init() {
        super.init();

        ResourcesManager resourcesManager =  getResourcesManager();
        Resources resources = resourcesManager.getResources();
        // Bitmap put back into a cell's icon when the cell is unbound.
        previewBitmap = BitmapFactory.decodeResource(resources,
                R.drawable.preview_icon);

        // Created first, because the cell height below divides by adapter.getRows().
        adapter = createAdapter();

        final float parentWidth = getWidth();
        final float parentHeight = getHeight();
        final float centerX = parentWidth / 2f;

        final float defaultSpacing = 0.4f;
        final float dotsSpaceHeight = dotSize + defaultSpacing;
        final float menuHeight = parentHeight - dotsSpaceHeight;

        // Cells span the width minus one arrow; a width of 12 with arrowSize 1.5 gives cells 10.5
        // wide.
        final float itemsAreaWidth = parentWidth - arrowSize;
        final float cellWidth = itemsAreaWidth;
        final float cellHeight = menuHeight / adapter.getRows();

        if (arrowsY == 0) {
            arrowsY = dotsSpaceHeight + (menuHeight / 2f);
        }
        emptyLabel = ControlsBuilder.createTextboxControl(
                centerX,
                arrowsY,
                -0.5f,
                0.5f,
                0.5f,
                parentWidth,
                1f,
                Color.WHITE,
                0,
                "");
        emptyLabel.setGravityCenter();
        addControl(emptyLabel);

        // Centres the dots in their strip: 0.5 / 2 = 0.25.
        dotsY = dotSize / 2.0f;

        // The menu starts at y = dotsSpaceHeight and spans menuHeight, leaving the band from 0 for
        // the page dots.
        menu = new AbstractPageMenuControl<>(getSceneManager(),
                getResourcesManager(),
                getSoundManager());
        ControlsBuilder.setBaseProperties(menu,
                centerX,
                dotsSpaceHeight,
                0f,
                0.5f,
                0f,
                itemsAreaWidth,
                menuHeight);
        menu.setItemPadding(0f);
        menu.setCellSize(cellWidth, cellHeight);
        menu.setAdapter(adapter);
        menu.setSortIndex(15);
        addControl(menu);

        pageDotsControl = new PageDotsControl();
        ControlsBuilder.setBaseProperties(pageDotsControl,
                0f,
                dotsY,
                0f,
                0f,
                0.5f,
                getWidth(),
                dotSize);
        pageDotsControl.setActiveSprite(resourcesManager.getSprite("dot_active"));
        pageDotsControl.setNormalSprite(resourcesManager.getSprite("dot_inactive"));
        pageDotsControl.setSpace(0.5f);
        pageDotsControl.setSpriteSize(dotSize);
        addControl(pageDotsControl);

        final OnControlClick onControlClick = new OnControlClick() {
            @Override
            public void click(Control control) {
                actionClick(control);
            }
        };

        prevButton = ControlsBuilder.createButton(0,
                arrowsY,
                -0.4f,
                0f,
                0.5f,
                arrowSize,
                arrowSize,
                resourcesManager.getSprite("arrow_left_normal"),
                resourcesManager.getSprite("arrow_left_pressed"),
                ID_ARROW_LEFT,
                onControlClick);
        // The arrows start invisible; updatePageButtons then sets their target alpha.
        prevButton.setAlpha(0f);
        prevButton.setSortIndex(24);
        addControl(prevButton);

        nextButton = ControlsBuilder.createButton(
                parentWidth,
                arrowsY,
                -0.4f,
                1f,
                0.5f,
                arrowSize,
                arrowSize,
                resourcesManager.getSprite("arrow_right_normal"),
                resourcesManager.getSprite("arrow_right_pressed"),
                ID_ARROW_RIGHT,
                onControlClick);
        nextButton.setAlpha(0f);
        nextButton.setSortIndex(24);
        addControl(nextButton);


        // With items still null the count is 0, so both arrows get target alpha 0.
        updatePageButtons();
        updatePagesDots();
        update();
    }

    /**
     * Applies the arrow and dot refresh deferred by a search answer, at most once per flag set.
     */
    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        if (updateButtons) {
            updateButtons = false;
            updatePageButtons();
            updatePagesDots();
        }
    }


    /**
     * Clears the friends flag before sending, so the merge waits for this answer. The new id makes
     * any earlier friends answer be ignored.
     */
    public void requestFacebookFriends() {
        HLog.w(TAG, "requestFacebookFriends");
        if (socialRequestListener == null) {
            HLog.e(TAG, "socialRequestListener is null!");
            return;
        }
        if (profile == null) {
            HLog.e(TAG, "profile is null!");
            return;
        }
        friendsRecieved = false;
        friendsRequestId = SocialConstants.mNextId.incrementAndGet();
        socialRequestListener.requestFacebookFriends(friendsRequestId, profile.getUid());
    }

    /**
     * Same flow as the friends request, for the followed list.
     */
    public void requestFollowedUsers() {
        HLog.w(TAG, "requestFollowedUsers");
        if (socialRequestListener == null) {
            HLog.e(TAG, "socialRequestListener is null!");
            return;
        }
        if (profile == null) {
            HLog.e(TAG, "profile is null!");
            return;
        }
        followedReceived = false;
        followedRequestId = SocialConstants.mNextId.incrementAndGet();
        socialRequestListener.requestFollowedUsers(followedRequestId, profile.getUid());
    }

    /**
     * Issues a search with a new id. Empty text is answered locally from the two stored lists; any
     * other text goes to the listener. The log about lists not received does not stop the request.
     */
    public void requestUserSearch(String searchText) {
        HLog.w(TAG, "requestUserSearch");
        if (!followedReceived || !friendsRecieved) {
            HLog.e(TAG, "haven't received friend lists yet!");
        }
        if (socialRequestListener == null) {
            HLog.e(TAG, "socialRequestListener is null!");
            return;
        }
        if (profile == null) {
            HLog.e(TAG, "profile is null!");
            return;
        }
        userSearchRequestId = SocialConstants.mNextId.incrementAndGet();
        if (TextUtils.isEmpty(searchText)) {
            // an empty search shows friends plus followed users, without duplicates
            Bundle bundle = new Bundle();
            bundle.putInt("requestId", userSearchRequestId);
            ArrayList<ProfileItem> merged = new ArrayList<ProfileItem>();
            merged.addAll(friendProfiles);
            // Friends keep their order, followed by the followed users whose uid is not a
            // friend's: friends [A, B] and followed [B, C] give [A, B, C].
            HashSet<String> friendIds = new HashSet<String>();
            for (ProfileItem friend: friendProfiles) {
                friendIds.add(friend.getUid());
            }
            for (ProfileItem followed: followedProfiles) {
                if (!friendIds.contains(followed.getUid())) {
                    merged.add(followed);
                }
            }
            // Delivered straight to the handler with status LOADED, so it is handled like a remote
            // search answer.
            handleSocialFriendsEventResponce(bundle, merged, SocialBaseEvent.STATUS_LOADED);
        } else {
            socialRequestListener.requestUserSearch(userSearchRequestId, searchText);
        }
    }

    private String getLoadingString() {
        return getResourcesManager().getString(R.string.loading);
    }

    private String getEmptySearchString() {
        return getResourcesManager().getString(R.string.social_search_empty);
    }

    private String getSearchErrorString() {
        return getResourcesManager().getString(R.string.social_search_error);
    }

    public void setSocialRequestListener(OnSocialRequestListener socialRequestListener) {
        this.socialRequestListener = socialRequestListener;
    }

    public OnSocialRequestListener getSocialRequestListener() {
        return socialRequestListener;
    }

    public int getRows() {
        return rows;
    }

    /**
     * The adapter reads this on every call, but init fixes the cell height from it, so set it
     * before init.
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Not read by the adapter, whose own getColumns returns 1.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public float getArrowsY() {
        return arrowsY;
    }

    /**
     * Zero lets init compute the value; any other value must be set before init to be used.
     */
    public void setArrowsY(float arrowsY) {
        this.arrowsY = arrowsY;
    }

    /**
     * Copied into each cell holder when the menu creates it.
     */
    public void setAddButtonSize(float addButtonSize) {
        this.addButtonSize = addButtonSize;
    }

    public float getAddButtonSize() {
        return addButtonSize;
    }

    /**
     * init uses it for the arrow size and to narrow the cell width.
     */
    public void setArrowSize(float arrowSize) {
        this.arrowSize = arrowSize;
    }

    public float getArrowSize() {
        return arrowSize;
    }

    /**
     * Moves the menu by one page per arrow click and ignores clicks within 500 ms of the last
     * accepted one. The time is stored even when the index is already at an end.
     */
    private void actionClick(Control control) {
        switch((int)control.getUid()) {
            case ID_ARROW_LEFT:
                if((lastPageChangeTime == 0)
                        || ((lastPageChangeTime + CHANGE_PAGE_TIMEOUT) < System.currentTimeMillis())) {
                    int index = menu.getIndex();
                    if(index > 0) {
                        // With 3 visible rows, index 5 goes to 2, and index 2 goes to 0 through
                        // the clamp.
                        index = Math.max(0, index - menu.getVisibleItems());

                        menu.setIndex(index);

                        updatePageButtons();
                        updatePagesDots();
                    }

                    lastPageChangeTime = System.currentTimeMillis();
                }
                break;

            case ID_ARROW_RIGHT:
                if((lastPageChangeTime == 0)
                        || ((lastPageChangeTime + CHANGE_PAGE_TIMEOUT) < System.currentTimeMillis())) {
                    int index = menu.getIndex();
                    // With 7 items and 3 visible, index 0 goes to 3 and 3 goes to 6. At 6 nothing
                    // happens, since 6 is not below 6.
                    if(index < (adapter.getCount() - 1)) {
                        index = index + menu.getVisibleItems();

                        menu.setIndex(index);

                        updatePageButtons();
                        updatePagesDots();
                    }

                    lastPageChangeTime = System.currentTimeMillis();
                }
                break;
        }
    }

    /**
     * The page count and the current page both come from the menu.
     */
    private void updatePagesDots() {
        pageDotsControl.setCount(menu.getPagesCount());
        pageDotsControl.setIndex(menu.getPageIndex());
    }

    /**
     * Left shows whenever the index is past the first item. Right hides once the visible window
     * reaches the end: with 7 items, index 3 + 3 = 6 < 7 shows it and index 6 + 3 = 9 hides it.
     */
    private void updatePageButtons() {
        prevButton.setTargetAlpha(menu.getIndex() > 0 ? 1.0f : 0f);
        nextButton.setTargetAlpha(((menu.getIndex() + menu.getVisibleItems()) >= adapter.getCount()) ? 0f : 1.0f);
    }

    /**
     * Adapter for the page menu. It reads the fragment's items, rows and profile lists at each
     * call instead of holding copies, so notifyDataSetChanged rebinds from the current data.
     */
    private AbstractPageMenuControl.AbstractPageMenuAdapter<ProfileItemHolder> createAdapter() {
        final ResourcesManager resourcesManager = getResourcesManager();

        return new AbstractPageMenuControl.AbstractPageMenuAdapter<ProfileItemHolder>() {
            @Override
            public int getCount() {
                return (items == null) ? 0 : items.size();
            }

            @Override
            public ProfileItemHolder createControl(final float width, final float height) {
                final ProfileItemHolder holder = new ProfileItemHolder(inflater,
                        getSceneManager(),
                        getResourcesManager(),
                        getSoundManager());
                holder.setAddButtonSize(addButtonSize);
                holder.setAddButtonNormalSprite(resourcesManager.getSprite("add_friend_normal"));
                holder.setAddButtonPressedSprite(resourcesManager.getSprite("add_friend_pressed"));

                holder.setVisible(false);
                ControlsBuilder.setBaseProperties(holder, 0f, 0f, 0f, 0.5f, 0.5f, width, height);

                return holder;
            }

            @Override
            public void removeControl(ProfileItemHolder control) {

            }

            private void setDrawable(Drawable drawable, ImageView imageView, ViewControl viewControl) {
                try {
                    imageView.setImageDrawable(drawable);

                    viewControl.invalidateView();
                    viewControl.setVisible(true);
                } catch (Exception e) {

                }
            }

            // Loads src into a cell icon with Picasso. The new target is registered first, so any
            // older load for the same view is dropped: its callbacks fail isCurrentTarget and its
            // request is cancelled. A null, blank or unparsable src leaves the preview icon, while
            // the new target still blocks late results from the older load.
            private void requestImage(final ImageView imageView, final ViewControl viewControl, String src) {
                final Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Removed whether or not it is still current, since Picasso has finished
                        // with it.
                        picassoTargets.remove(this);
                        if (!isCurrentTarget(imageView, this)) {
                            return;
                        }
                        try {
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                // A null bitmap falls back to the preview icon.
                                imageView.setImageResource(R.drawable.preview_icon);
                            }

                            viewControl.invalidateView();
                            viewControl.setVisible(true);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        picassoTargets.remove(this);
                        if (!isCurrentTarget(imageView, this)) {
                            return;
                        }
                        try {
                            imageView.setImageDrawable(drawable);

                            viewControl.invalidateView();
                            viewControl.setVisible(true);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                        try {
                            imageView.setImageDrawable(drawable);

                            viewControl.invalidateView();
                            viewControl.setVisible(true);
                        } catch (Exception e) {
                        }
                    }
                };

                final Target previous;
                synchronized (imageTargets) {
                    previous = imageTargets.put(imageView, target);
                }
                if (previous != null) {
                    picassoTargets.remove(previous);
                    // The cancel is posted to the main handler, like the loads themselves.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            picasso.cancelRequest(previous);
                        }
                    });
                }

                // Trimmed, so a value of only spaces counts as empty.
                String decoded = (src == null) ? null : src.trim();

                if (!TextUtils.isEmpty(decoded)) {
                    try {
                        final Uri uri = Uri.parse(decoded);

                        // keep a strong reference so the target is not collected before loading finishes
                        picassoTargets.add(target);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Placeholder and error both use the preview icon. Images are
                                // scaled into 128 by 128 by default and decoded as RGB_565.
                                picasso.load(uri)
                                        .placeholder(R.drawable.preview_icon)
                                        .error(R.drawable.preview_icon)
                                        .resize(previewWidth, previewHeight)
                                        .centerInside()
                                        .noFade()
                                        .config(Bitmap.Config.RGB_565)
                                        .into(target);
                            }
                        });

                        // Returns here so the preview icon below is set only when no load was
                        // started.
                        return;
                    } catch (Exception error) {
                        HLog.e(TAG, error);
                    }
                }

                imageView.setImageResource(R.drawable.preview_icon);
            }

            @Override
            public void bindControl(ProfileItemHolder control, int position, int index) {
                final ProfileItem item = items.get(position);

                ((TextView) control.viewControl.findViewById(R.id.title)).setText(item.getUsername());
                // A click on the row view reports the item as selected.
                control.viewControl.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        if (profileItemClickedListener != null) {
                            profileItemClickedListener.onItemClicked(item);
                        }
                    }
                });

                requestImage((CircleImageView) control.viewControl.findViewById(R.id.icon), control.viewControl, item.getAvatarUrl());

                control.viewControl.invalidateView();
                control.viewControl.setVisible(true);

                // Linear scans by uid; TextUtils.equals also treats two null uids as equal.
                boolean isFriend = false;
                boolean isFollowed = false;
                if (friendProfiles != null) {
                    for (ProfileItem profile: friendProfiles) {
                        if (TextUtils.equals(profile.getUid(), item.getUid())) {
                            isFriend = true;
                            break;
                        }
                    }
                }
                if (followedProfiles != null) {
                    for (ProfileItem profile: followedProfiles) {
                        if (TextUtils.equals(profile.getUid(), item.getUid())) {
                            isFollowed = true;
                            break;
                        }
                    }
                }


                // A click on the holder itself reports an add request, separate from the row
                // view's click above.
                control.setOnClickListener(new OnControlClick() {
                    @Override
                    public void click(Control control) {
                        if (profileItemClickedListener != null) {
                            profileItemClickedListener.onAddFriendItemClicked(item);
                        }
                    }
                });
                control.setAddButtonVisible(!isFriend && !isFollowed);

                // Draws a divider under every row except the page's bottom row and the last item.
                // With one column and 3 rows, slot 2 gets none, since 2 / 1 = 2 is not below 2.
                boolean isNotLast = ((index / getColumns()) < (getRows() - 1)) &&
                        (position < (getCount() - 1));

                control.setDividerVisible(isNotLast);

                control.setVisible(true);
            }

            // Resets a holder to a blank name and the preview bitmap, then hides it until it is
            // bound again.
            @Override
            public void unbindControl(ProfileItemHolder control) {
                ((TextView) control.viewControl.findViewById(R.id.title)).setText("");
                ((ImageView) control.viewControl.findViewById(R.id.icon)).setImageBitmap(previewBitmap);
                control.viewControl.invalidateView();

                control.setVisible(false);
            }

            @Override
            public int getColumns() {
                return 1;
            }

            @Override
            public int getRows() {
                return rows;
            }

            @Override
            public void showControl(ProfileItemHolder control, final int index, final float x, final float y, int direction) {
                final int columns = getColumns();

                final int row = index / columns;
                final int column =  index % columns;
                final float sx = x + SHOW_ANIMATION_START_X;

                control.setAlpha(0f);
                control.setPosition(sx, y, 0f);

                Animation animation = getSceneManager().startAnimation(new Animation() {
                    @Override
                    public int getLoops() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return SHOW_ANIMATION_TIME;
                    }

                    @Override
                    public long getStartDelay() {
                        return SHOW_ANIMATION_DELAY + (row * ANIMATION_ROW_SHIFT) + (column * ANIMATION_COLUMN_SHIFT);
                    }

                    @Override
                    public void onStart(Entity object) {
                        object.setX(sx);
                    }

                    @Override
                    public void onAnimate(Entity object, float v) {
                        object.setAlpha(Utilities.interpolate(v, 0f, 1f, 0f, 1f));
                        object.setX(Utilities.interpolate(v, 0f, 1f, sx, x));
                    }

                    @Override
                    public void onStop(Entity object) {

                    }

                    @Override
                    public void onCancelled(Entity object) {

                    }
                }, control, "appitem_" + index + "_" + control.hashCode(), null);

                // If no animation was started, the end state is applied at once.
                if(animation == null) {
                    control.setAlpha(1f);
                    control.setX(x);
                }
            }

            @Override
            public void hideControl(final ProfileItemHolder control, int index, float x, final float y, int direction) {
                final int columns = getColumns();

                final int row = index / columns;
                final int column =  index % columns;
                final float sx = x;
                final float fx = x + HIDE_ANIMATION_END_X;

                Animation animation = getSceneManager().startAnimation(new Animation() {
                    @Override
                    public int getLoops() {
                        return 1;
                    }

                    @Override
                    public long getDuration() {
                        return HIDE_ANIMATION_TIME;
                    }

                    @Override
                    public long getStartDelay() {
                        return (row * ANIMATION_ROW_SHIFT) + (column * ANIMATION_COLUMN_SHIFT);
                    }

                    @Override
                    public void onStart(Entity object) {
                        object.setX(sx);
                        object.setAlpha(1f);
                    }

                    @Override
                    public void onAnimate(Entity object, float v) {
                        object.setAlpha(Utilities.interpolate(v, 0f, 1f, 1f, 0f));
                        object.setX(Utilities.interpolate(v, 0f, 1f, sx, fx));
                    }

                    @Override
                    public void onStop(Entity object) {
                        unbindControl((ProfileItemHolder) object);
                    }

                    @Override
                    public void onCancelled(Entity object) {

                    }
                }, control, "appitem_" + index + "_" + control.hashCode(), null);

                // Without an animation, the end state and the unbind happen immediately.
                if(animation == null) {
                    control.setAlpha(0f);
                    control.setX(fx);

                    unbindControl(control);
                }
            }
        };
    }

    /**
     * One menu cell: an inflated profile_item view, an add button and a divider. The add button
     * size and sprites must be set before init, which reads them.
     */
    private static class ProfileItemHolder extends FrameLayout {
        private final LayoutInflater inflater;

        private ViewControl viewControl = null;
        private RectangleControl dividerControl = null;
        private ButtonControl addButton = null;
        private int profileItemLayout = R.layout.profile_item;
        private float addButtonSize = 1.2f;
        private Sprite addButtonNormalSprite, addButtonPressedSprite;

        public ProfileItemHolder(LayoutInflater inflater,
                                 SceneManager sceneManager,
                                 ResourcesManager resourcesManager,
                                 SoundManager soundManager) {
            super(sceneManager, resourcesManager, soundManager);
            this.inflater = inflater;
        }

        @Override
        public void init() {
            super.init();

            setAlpha(1f);
            final float width = getWidth();
            final float height = getHeight();

            viewControl = new ViewControl(getResourcesManager());
            viewControl.setFixedSize(width, height);
            viewControl.setAlpha(1f);
            viewControl.setSortIndex(20);
            viewControl.setView(inflater.inflate(profileItemLayout, null));
            addControl(viewControl);

            // Places the add button from the cell size. Width 10.5, height 3 and size 1.7 give x =
            // 6.3 - 1.105 = 5.195 and y = 2.7 - 0.85 = 1.85.
            addButton = ControlsBuilder.createButton(0.6f * width - addButtonSize * 0.65f,
                    0.9f * height - addButtonSize / 2f,
                    -0.2f,
                    0f,
                    0.5f,
                    addButtonSize,
                    addButtonSize,
                    addButtonNormalSprite,
                    addButtonPressedSprite,
                    0,
                    null);
            addButton.setSortIndex(25);
            // Hidden until bindControl decides from the friend and followed lists.
            setAddButtonVisible(false);
            addControl(addButton);

            // Full-width divider, 0.05 high, placed at y = height.
            dividerControl = ControlsBuilder.createRectangle(0,
                    height,
                    -0.02f,
                    0,
                    1f,
                    width,
                    0.05f,
                    0xa0000000,
                    false);

            addControl(dividerControl);
        }

        /**
         * Both setters need init to have run, since it creates the controls they change.
         */
        public void setDividerVisible(boolean visible) {
            dividerControl.setVisible(visible);
        }

        public void setAddButtonVisible(boolean visible) {
            addButton.setVisible(visible);
        }

        public float getAddButtonSize() {
            return addButtonSize;
        }

        public void setAddButtonSize(float addButtonSize) {
            this.addButtonSize = addButtonSize;
        }

        public void setAddButtonNormalSprite(Sprite addButtonNormalSprite) {
            this.addButtonNormalSprite = addButtonNormalSprite;
        }

        public void setAddButtonPressedSprite(Sprite addButtonPressedSprite) {
            this.addButtonPressedSprite = addButtonPressedSprite;
        }

    }

    public void setProfileItemClickedListener(OnProfileItemClickedListener profileItemClickedListener) {
        this.profileItemClickedListener = profileItemClickedListener;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Read when both friend lists are in: empty text rebuilds the merged list, and any other text
     * keeps the current search results.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * onItemClicked reports a click on a row's view; onAddFriendItemClicked reports a click on the
     * holder that carries the add button.
     */
    public static interface OnProfileItemClickedListener {
        void onItemClicked(ProfileItem item);
        void onAddFriendItemClicked(ProfileItem item);
    }
}
