/*
 * Shows a paged list of comments for one resource, one comment per row, inside a
 * PaginationLoadingPageMenuFragment. When the menu needs a page, request posts a
 * SocialRequestEvent on the EventBus carrying resourceUid. The answering SocialCommentsEvent
 * arrives in onEvent, which updates the menu's status, adds that page's items and total, and
 * redraws. Events are received only between onStart and onStop. holderLayout and emotionSize
 * affect only holders created after they are set, while rows and resourceUid are read each time
 * they are needed.
 */
package com.bravebex.remote.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlTouch;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.SpriteControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.menus.AnimationPageMenuAdapter;
import com.bravebex.common.fragments.menus.LoadingPageMenuFragment;
import com.bravebex.common.fragments.menus.PaginationLoadingPageMenuFragment;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.TouchInfo;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.R;
import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialCommentsEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;

import java.util.Locale;

public class CommentsListFragment extends FrameLayout {

    private static final String TAG = CommentsListFragment.class.getSimpleName();

    /**
     * onStart and onStop register and unregister on whichever bus is current. Replacing it while
     * registered therefore leaves the old registration in place.
     */
    private EventBus eventBus = EventBus.getDefault();
    private PaginationLoadingPageMenuFragment<ResourceItem, ResourceItemHolder> pagesMenu;
    private int holderLayout = R.layout.youtube_single_message;
    private String resourceUid;
    /**
     * Read through the adapter's getRows each time it is asked.
     */
    private int rows = 5;
    /**
     * Side length of the emoji sprite in each row, copied into each holder when it is created.
     */
    private float emotionSize = 1;

    private ImageLoaderByViewId imageLoader;
    private final LayoutInflater inflater;

    public CommentsListFragment(final SceneManager sceneManager, final ResourcesManager resourcesManager,
                               final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        imageLoader = new ImageLoaderByViewId(getResourcesManager(), R.id.image);
        inflater = LayoutInflater.from(getResourcesManager().getContext());
    }

    @Override
    public void init() {
        super.init();
        float width = getWidth();
        float height = getHeight();

        pagesMenu = new PaginationLoadingPageMenuFragment<ResourceItem, ResourceItemHolder>(
                getSceneManager(),
                getResourcesManager(),
                getSoundManager());
        pagesMenu.setSize(width, height);
        pagesMenu.setAdapter(createAdapter());
        pagesMenu.setItemPadding(0);
        pagesMenu.setEmptyListMessage(getResourcesManager().getString(R.string.comments_empty));
        pagesMenu.setErrorMessage(getResourcesManager().getString(R.string.comments_error));

        // The menu asks for pages through this listener with a page number and size, which become
        // the "page" and "per_page" request parameters.
        pagesMenu.setListener(new PaginationLoadingPageMenuFragment.onRequestItemsListener() {
            @Override
            public void onRequestItems(int page, int size) {
                CommentsListFragment.this.request(page, size);
            }
        });

        addControl(pagesMenu);
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (!eventBus.isRegistered(this)) {
                // Sticky registration delivers the last posted SocialCommentsEvent at once, so a
                // result posted while stopped is not lost.
                eventBus.registerSticky(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Requests again the page the menu is currently showing, reloading it after the fragment
        // was stopped.
        pagesMenu.requestWithPageIndex(pagesMenu.getIndexPage());
        refresh();
    }

    @Override
    public void onStop() {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @SuppressWarnings("unused")
    public void onEvent(SocialCommentsEvent event) {
        try {
            int pageIndex;
            boolean updateStatus = false;
            {
                final Bundle bundle = event.getBundle();
                // A missing "page" key yields 0, while a null bundle throws and is caught below.
                pageIndex = bundle.getInt("page");
                // The menu's status follows the event only for the first page or while the menu is
                // still loading. A failure on a later page therefore does not replace a list that
                // is already showing.
                if (pageIndex == 1 || pagesMenu.getStatus() == LoadingPageMenuFragment.Companion.getSTATUS_LOADING()) {
                    updateStatus = true;
                }
            }
            if (updateStatus) {
                pagesMenu.setStatus(event.getStatus());
            }
            // Items are added only once the menu has left the loading state. For example, a
            // first-page LOADED event sets the status to loaded, passes this check, and adds page
            // 1 together with the total.
            if (pagesMenu.getStatus() != LoadingPageMenuFragment.Companion.getSTATUS_LOADING()) {
                if (event.getStatus() == SocialBaseEvent.STATUS_LOADED) {
                    pagesMenu.addItems(pageIndex, event.getList());
                    pagesMenu.setTotalSize(event.getTotal());
                }
            }
            // Pages added without a status update are not followed by a refresh here.
            if (updateStatus) {
                refresh();
            }
        } catch (Exception e) {
            HLog.e(TAG, e);
        }
    }

    /**
     * Asks for one page of comments on resourceUid, sorted by "-created". resourceUid is sent as
     * it is, even when null.
     */
    public void request(final int page, final int pageSize) {
        final Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        bundle.putInt("per_page", pageSize);
        bundle.putString("resourceid", resourceUid);
        bundle.putString("sort", "-created");
        eventBus.post(new SocialRequestEvent(SocialRequestEvent.REQUEST_COMMENTS, 0, bundle));
    }

    private void refresh() {
        pagesMenu.update();
        pagesMenu.updateControls();
    }

    private AnimationPageMenuAdapter<ResourceItemHolder> createAdapter() {
        // The adapter draws its count and items from pagesMenu's item list and creates, binds and
        // clears ResourceItemHolder rows in a single column.
        return new AnimationPageMenuAdapter(parent) {
            ResourcesManager resources = CommentsListFragment.this.getResourcesManager();

            @Override
            public void bindControl(final Control control, final int position, final int slot) {
                bindHolder((ResourceItemHolder) control, position, slot);
            }

            @Override
            public Control createControl(final float width, final float height) {
                return createHolder(width, height);
            }

            @Override
            public void removeControl(final Control control) {
                recycleHolder((ResourceItemHolder) control);
            }

            @Override
            public void unbindControl(final Control control) {
                unbindHolder((ResourceItemHolder) control);
            }

            @Override
            public int getCount() {
                return pagesMenu.getItems().size();
            }

            public ResourceItemHolder createHolder(final float width, final float height) {
                final ResourceItemHolder holder = new ResourceItemHolder(inflater,
                        CommentsListFragment.this.getSceneManager(), CommentsListFragment.this.getResourcesManager(),
                        CommentsListFragment.this.getSoundManager());
                holder.setLayoutRes(holderLayout);
                holder.setEmotionSize(emotionSize);
                holder.setVisible(false);
                ControlsBuilder.setBaseProperties(holder, 0, 0, 0, 0.5f, 0.5f, width, height);
                return holder;
            }

            // Does nothing, so removed holders are neither pooled nor freed here.
            public void recycleHolder(final ResourceItemHolder holder) {

            }

            public void bindHolder(final ResourceItemHolder holder, final int position, final int slot) {
                final ResourceItem item = (ResourceItem) pagesMenu.getItems().get(position);
                final Bundle extra = item.getPayload();
                // A row is filled and shown only when the item has a payload containing a nested
                // "payload" bundle, plus both a creator name and a uid. Otherwise the holder is
                // left untouched.
                if (extra != null) {
                    final Bundle payload = extra.getBundle("payload");
                    final String nick = item.getCreator();
                    final String uid = item.getCreatorUid();
                    if (payload != null && nick != null && uid != null) {
                        String emotion = payload.getString("emoji", null);
                        Sprite sprite = null;
                        if (!TextUtils.isEmpty(emotion)) {
                            // An emoji name such as "smile" maps to the sprite "smile_active"; an
                            // empty or absent name leaves the sprite null.
                            sprite = resources.getSprite(String.format(Locale.ENGLISH, "%s_active", emotion));
                        }
                        holder.emotionSprite.setSprite(sprite);
                        if (sprite == null) {
                            // With no sprite the icon is hidden at once; a found sprite gets a
                            // target alpha of 1 instead.
                            holder.emotionSprite.setAlpha(0);
                        } else {
                            holder.emotionSprite.setTargetAlpha(1);
                        }

                        final ViewControl view = holder.rowView;
                        final TextView userNameView = (TextView) view.findViewById(R.id.fullName);
                        userNameView.setText(nick);
                        final TextView messageView = (TextView) view.findViewById(R.id.message);
                        messageView.setText(payload.getString("message", ""));
                        final TextView dateView = (TextView) view.findViewById(R.id.duration);
                        dateView.setText(Utilities.getReadableDuration(item.getCreated()));
                        // A ProfileItem holding only the creator's uid supplies the avatar URL.
                        final ProfileItem userItem = new ProfileItem();
                        userItem.setUid(uid);
                        imageLoader.requestImage(holder.rowView, userItem.getAvatarUrl());
                        holder.rowView.invalidateView();
                        // The divider shows except on the last row slot and on the last item. With
                        // 5 rows, slot 4 gives 4/1 = 4, which is not below 4, so it has no
                        // divider. Slot 2 showing item 2 of 10 gets one.
                        holder.setDividerVisible(slot / getColumns() < getRows() - 1 && position < getCount() - 1);
                        holder.setVisible(true);
                    }
                }

            }

            // Clears the three texts and the sprite and hides the row, so a reused holder shows
            // nothing stale until it is bound again.
            public void unbindHolder(final ResourceItemHolder holder) {
                TextView userNameView = (TextView) holder.rowView.findViewById(R.id.fullName);
                userNameView.setText("");
                TextView messageView = (TextView) holder.rowView.findViewById(R.id.message);
                messageView.setText("");
                TextView dateView = (TextView) holder.rowView.findViewById(R.id.duration);
                dateView.setText("");
                holder.rowView.invalidateView();
                holder.emotionSprite.setSprite(null);
                holder.setVisible(false);
            }

            @Override
            public int getColumns() {
                return 1;
            }

            @Override
            public int getRows() {
                return rows;
            }

        };
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public int getHolderLayout() {
        return holderLayout;
    }


    public String getResourceUid() {
        return resourceUid;
    }

    public void setResourceUid(String resourceUid) {
        this.resourceUid = resourceUid;
    }

    public void setHolderLayout(int holderLayout) {
        this.holderLayout = holderLayout;
    }

    public void setEmotionSize(float emotionSize) {
        this.emotionSize = emotionSize;
    }

    public float getEmotionSize() {
        return emotionSize;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getRows() {
        return rows;
    }

    /**
     * One comment row: an inflated Android layout shown through a ViewControl, an emoji sprite
     * placed over it, and a thin divider at y equal to the row height. Its layout resource and
     * emotion size must be set before init, which builds these controls.
     */
    private static class ResourceItemHolder extends FrameLayout
            implements OnControlTouch {

        private int layoutRes;
        private float emotionSize = 1.0f;
        private ViewControl rowView = null;
        private SpriteControl emotionSprite = null;
        private RectangleControl divider = null;

        private final LayoutInflater inflater;


        public ResourceItemHolder(LayoutInflater inflater, SceneManager sceneManager, ResourcesManager resourcesManager,
                                  SoundManager soundManager) {
            super(sceneManager, resourcesManager, soundManager);
            this.inflater = inflater;
        }

        public void setEmotionSize(float size) {
            this.emotionSize = size;
        }

        public void setLayoutRes(int res) {
            this.layoutRes = res;
        }

        @Override
        public boolean onTouchEvent(@NonNull TouchInfo touch, @Nullable Control control) {
            HLog.d("ResourceItemHolder", "onTouchEvent " + touch);
            return super.onTouchEvent(touch, control);
        }

        @Override
        public void init() {
            super.init();
            setAlpha(1);
            float width = getWidth();
            float height = getHeight();
            ViewControl view = new ViewControl(getResourcesManager());
            // The view takes the width and height the holder has when init runs.
            view.setFixedSize(width, height);
            view.setAlpha(1);
            view.setDisableWhenTransparent(true);
            rowView = view;

            // Inflated with a null root, so the layout's root layout parameters are ignored and
            // ViewControl hosts the view.
            View page = inflater.inflate(layoutRes, null);
            view.setView(page);
            this.addControl(view);

            SpriteControl icon = new SpriteControl();
            icon.setDisableWhenTransparent(true);
            emotionSprite = icon;
            // x is the height minus half the size and y is the height minus 0.65 of the size. With
            // height 2 and size 1, that gives (1.5, 1.35) at z -0.2.
            ControlsBuilder.setBaseProperties(icon,
                    height - emotionSize / 2, height - emotionSize * 0.65f, -0.2f,
                    0.5f, 0.5f,
                    emotionSize, emotionSize);
            icon.setSortIndex(1);
            // Starts hidden until bindHolder gives it a sprite.
            icon.setAlpha(0);
            this.addControl(icon);

            float dividerSize = 0.05f;
            // A 0.05-thick rectangle spanning the full width, in black with alpha 0xA0.
            RectangleControl divider = ControlsBuilder.createRectangle(0, height, -0.02f, 0, 1, width, dividerSize, 0xA0000000, false);
            this.divider = divider;
            this.addControl(divider);

            // All three parts send touches to this holder, whose onTouchEvent logs them and then
            // defers to FrameLayout.
            view.setOnTouchListener(this);
            emotionSprite.setOnTouchListener(this);
            divider.setOnTouchListener(this);
        }

        public void setDividerVisible(boolean visible) {
            divider.setVisible(visible);
        }
    }
}
