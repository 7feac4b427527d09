/*
 * Draws a row of comment markers along a video timeline, one per fixed-length interval, and shows
 * the current interval's comment in a SingleCommentFragment placed beside the row. Interval data
 * arrives as a sticky SocialCommentsTimelineEvent and is indexed by interval number. Playback
 * position and duration come in through setProgress, which selects the current interval and the
 * highlighted marker. Data changes from the event and from addComment only set markersDirty or
 * pendingRefresh, and onUpdate rebuilds the markers and the shown comment on the next tick.
 * setMarkerSize must be called before init, which sizes the marker row from markerSize.
 */
package com.bravebex.remote.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.RepeatedSpriteControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialCommentsTimelineEvent;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.model.ResourceItem;
import in.bravebex.social.model.TimelineIntervalItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TimelineFragment extends FrameLayout {
    private static final String TAG = TimelineFragment.class.getSimpleName();

    private EventBus eventBus = EventBus.getDefault();

    /**
     * Starts at 1, so before any setProgress call updateMarkers computes one data marker (ceil of
     * 1 / 5000).
     */
    private long duration = 1;
    private long position = 0;
    /**
     * -1 means no interval has been selected yet; for activeIndex it means no marker is
     * highlighted.
     */
    private int currentIntervalIndex = -1;
    private int activeIndex = -1;
    private int markerCount = 0;
    private float markerSize = 0;

    private ArrayList<TimelineIntervalItem> intervals = null;
    /**
     * Stays null until a loaded timeline event arrives or after clear; while it is null,
     * addComment refuses comments.
     */
    private SparseArray<TimelineIntervalItem> intervalsByIndex = null;
    private RepeatedSpriteControl markerControl = null;
    /**
     * One flag per drawn marker, true when an interval mapped to that marker has comments.
     */
    private boolean[] markerStates = null;
    private int totalCount = 0;
    private boolean pendingRefresh = false;
    private boolean markersDirty = false;
    /**
     * Interval length in milliseconds; setInterval keeps it at 10 or more.
     */
    private long intervalMs = 5000;

    private SingleCommentFragment commentFragment = null;

    public TimelineFragment(SceneManager manager, ResourcesManager resManager, final SoundManager soundManager) {
        super(manager, resManager, soundManager);
    }

    @Override
    public void init() {
        super.init();

        try {
            if (!eventBus.isRegistered(TimelineFragment.this)) {
                // Sticky registration delivers the last posted timeline event right away, so data
                // loaded before this fragment existed is applied.
                eventBus.registerSticky(TimelineFragment.this);
            }
        } catch (Exception e) {
            HLog.e(TAG, e);
        }

        final ResourcesManager resourcesManager = getResourcesManager();
        final Sprite normalSprite = resourcesManager.getSprite("tiny_comment_icon");
        final Sprite activeSprite = resourcesManager.getSprite("tiny_comment_icon_active");

        markerControl = new RepeatedSpriteControl();
        // The row starts at x 0 with a vertical pivot of 0.5 at markerSize / 2 and spans the full
        // width; markerSize is read here, so it must be set before init.
        ControlsBuilder.setBaseProperties(markerControl, 0, markerSize / 2f, 0, 0, 0.5f, getWidth(), markerSize);
        markerControl.setNormalSprite(normalSprite);
        markerControl.setActiveSprite(activeSprite);
        markerControl.setSpriteSize(markerSize);
        addControl(markerControl);

        invalidateSize();

        updateMarkers();


        commentFragment = new SingleCommentFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        commentFragment.setSize(getWidth(), 2.4f);
        // The 2.4-unit comment panel is offset by its own height from the row's origin.
        commentFragment.setPosition(0f, -2.4f, -0.4f);
        addControl(commentFragment);
        // Pushes any interval data that sticky registration delivered before the comment fragment
        // existed.
        updateCurrentComment();
        updateMarkers();
    }

    // Linearly maps value from [oldMin, oldMax) onto [newMin, newMax).
    private static int interpolate(int value, int oldMin, int oldMax, int newMin, int newMax) {
        // Example: value 7 from [0, 20) onto [0, 10) gives 0 + 10 * 7 / 20 = 3 with integer
        // division. An empty target range or an inverted source range returns newMin.
        return (newMax == newMin || oldMin >= oldMax) ? newMin : newMin + ((newMax - newMin) * (value - oldMin) / (oldMax - oldMin));
    }

    /**
     * Marker count is the smaller of what fits and what the data needs. For example, width 10 and
     * marker size 0.5 fit 20 markers; a 62000 ms duration in 5000 ms intervals needs 13, so 13 are
     * drawn. A 200000 ms duration needs 40, so 20 are drawn and pairs of intervals share a marker.
     */
    private void updateMarkers() {
        final float width = getWidth();
        final int markerCountViewport = markerSize > 0 ? Math.max(0, (int) (width / markerSize)) : 0;
        final int markerCountData = (int) Math.ceil((double) duration / intervalMs);
        this.markerCount = Math.min(markerCountViewport, markerCountData);

        HLog.d(TAG, String.format(Locale.ENGLISH, "timeline_markers: %d count_markers: %d duration: %d", markerCountViewport, markerCountData, duration));

        // The array is reallocated only when the count changes; otherwise it is reused, and the
        // loop below writes each index again on every pass.
        if(markerStates == null || markerStates.length != markerCount) {
            clearMarkers();
            if (markerCount > 0) {
                markerStates = new boolean[markerCount];
            }
        }

        if(markerCount > 0 && markerStates != null && intervals != null && intervalsByIndex != null) {
            int newIndex;
            int lastLitMarker = -1;

            // When intervals outnumber markers, each data index is scaled onto a marker (for 40
            // onto 20, index i goes to i / 2). Once a marker is lit, later intervals landing on it
            // are skipped, so any commented interval in a marker's group lights it; for example,
            // interval 4 with comments lights marker 2 and empty interval 5 cannot clear it.
            for(int i = 0; i < markerCountData; i++) {
                newIndex = markerCountData > markerCountViewport ? interpolate(i, 0, markerCountData, 0, markerCount) : i;
                if(newIndex > lastLitMarker) {
                    if(intervalsByIndex.get(i) == null) {
                        markerStates[newIndex] = false;
                    } else {
                        markerStates[newIndex] = true;
                        lastLitMarker = newIndex;
                    }
                }
            }

            markerControl.updateIntervals(markerStates);
            updateActiveMarker(true);
        } else if (markerCount == 0 && markerControl != null) {
            markerControl.updateIntervals(new boolean[0]);
            activeIndex = -1;
            markerControl.setActiveIndex(activeIndex);
        }
    }

    @Override
    public void onUpdate(long elapsedMs) {
        super.onUpdate(elapsedMs);

        // Set by a loaded timeline event or by clear, so markers are rebuilt once per tick instead
        // of inside the event call.
        if (markersDirty) {
            updateMarkers();
            markersDirty = false;
        }

        // Set by addComment and clear: the highlight, markers and shown comment are all refreshed
        // to reflect the changed interval data.
        if (pendingRefresh) {
            pendingRefresh = false;
            updateActiveMarker(true);
            updateMarkers();
            updateCurrentComment();
        }
    }

    private void clearMarkers() {
        HLog.d(TAG, "dismissMarkers(): " + Arrays.toString(markerStates));
        markerStates = null;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        try {
            if (eventBus.isRegistered(TimelineFragment.this)) {
                eventBus.unregister(TimelineFragment.this);
            }
        } catch (Exception e) {
        }
    }

    private void updateActiveMarker(boolean force) {
        if(duration > 0 && position >= 0 && markerCount >= 1) {
            // Example: position 30000 ms of 60000 ms with 12 markers gives 30000 * 12 / 60000 = 6.
            final int newIndex = (int) (position * markerCount / duration);
            if (newIndex != activeIndex || force) {
                activeIndex = newIndex;
                markerControl.setActiveIndex(activeIndex);
            }
        }
    }

    public void setProgress(long position, long duration) {
        // A duration of zero or less is ignored, which keeps updateActiveMarker's division
        // meaningful.
        if (this.duration != duration && duration > 0) {
            this.duration = duration;
            updateMarkers();
        }

        if (this.position != (int) position) {
            this.position = (int) position;

            boolean needForceUpdate = false;
            // this.position / intervalMs is long division, so the index is rounded down before
            // ceil sees it: 12000 / 5000 gives 2.
            final int newIndex = (int) Math.ceil(this.position / intervalMs);
            if(newIndex != currentIntervalIndex) {
                this.currentIntervalIndex = newIndex;
                updateCurrentComment();
                // Entering a new interval forces the marker highlight to be re-sent even if its
                // index did not move.
                needForceUpdate = true;
            }
            updateActiveMarker(needForceUpdate);
        }
    }

    private void updateCurrentComment() {
        if(commentFragment != null) {
            // Shows the interval's first item, which is the newest one added by addComment,
            // together with the interval's count; a missing interval or a count of 0 gives the
            // empty state.
            final TimelineIntervalItem interval = intervalsByIndex != null && currentIntervalIndex >= 0 ? intervalsByIndex.get(currentIntervalIndex) : null;
            final int count = interval == null ? 0 : interval.getCount();
            final ResourceItem item = count > 0 ? interval.getItems().get(0) : null;
            commentFragment.setCurrentItem(item, count, totalCount);
        }
    }

    public void setMarkerSize(float markerSize) {
        this.markerSize = markerSize;
    }

    public void setTotalCount(final int totalCount) {
        this.totalCount = totalCount;
        // A sticky event may arrive during registration, before the comment fragment exists.
        if (commentFragment != null) {
            commentFragment.setTotalCount(this.totalCount);
        }
    }

    public void onEvent(SocialCommentsTimelineEvent event) {
        // Other statuses are ignored. A loaded event replaces the interval map, keyed by each
        // item's own index rather than its list position.
        if(event.getStatus() == SocialBaseEvent.STATUS_LOADED) {
            this.intervals = event.getList();

            intervalsByIndex = new SparseArray<>();
            if(intervals != null) {
                for (TimelineIntervalItem item : intervals) {
                    intervalsByIndex.put(item.getIndex(), item);
                }
            }

            setTotalCount(event.getTotal());
            // Markers are rebuilt on the next onUpdate.
            markersDirty = true;
        }
    }

    public void setInterval(final int intervalMs) {
        // Values below 10 ms are raised to 10, for example setInterval(0) gives 10, which keeps
        // the divisions by intervalMs away from zero.
        this.intervalMs = Math.max(10, intervalMs);
    }

    /**
     * Adds a locally written comment to the current interval. It requires a "payloads" bundle with
     * a non-empty "message", a profile, and loaded interval data; otherwise it returns false and
     * changes nothing.
     */
    public boolean addComment(final Bundle params, final ProfileItem profile) {
        if(params != null && params.containsKey("payloads") && profile != null && position >= 0 && intervalsByIndex != null) {
            final Bundle bundle = params.getBundle("payloads");
            if(bundle != null) {
                final String message = bundle.getString("message", "");
                if(!TextUtils.isEmpty(message)) {

                    // An interval without comments gets a new entry with count 1; an existing one
                    // has its count raised by one.
                    TimelineIntervalItem interval = intervalsByIndex.get(currentIntervalIndex);

                    if(interval == null) {
                        interval = new TimelineIntervalItem();
                        interval.setIndex(currentIntervalIndex);
                        interval.setCount(1);
                        interval.setItems(new ArrayList<ResourceItem>());
                        intervalsByIndex.put(currentIntervalIndex, interval);
                    } else {
                        interval.setCount(interval.getCount() + 1);
                    }

                    final List<ResourceItem> items = interval.getItems();

                    final ResourceItem item = new ResourceItem();
                    item.setCreated(System.currentTimeMillis());
                    item.setCreator(profile.getUsername());
                    item.setCreatorUid(profile.getUid());
                    item.setType("comment");

                    final Bundle payloads = new Bundle();
                    // The message bundle is nested under "payload", the key
                    // SingleCommentFragment.bindCurrentItem reads.
                    payloads.putBundle("payload", bundle);
                    item.setPayload(payloads);

                    if(items.isEmpty()) {
                        // The new comment goes first in the list, so updateCurrentComment shows
                        // it.
                        items.add(item);
                    } else {
                        items.add(0, item);
                    }

                    // The markers and the shown comment pick up the change on the next onUpdate.
                    pendingRefresh = true;

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resets to an empty timeline. Duration 0 makes the data marker count ceil(0 / interval) = 0,
     * so the next onUpdate empties the row, and markers return once setProgress supplies a
     * positive duration.
     */
    public void clear() {
        if(commentFragment != null) {
            commentFragment.setCurrentItem(null, 0, 0);
        }
        setTotalCount(0);
        duration = 0;
        clearMarkers();
        intervals = null;
        intervalsByIndex = null;
        markersDirty = true;
        pendingRefresh = true;
    }
}
