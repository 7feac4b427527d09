/*
 * Result of loading comment timeline intervals, with the items and a total count. The two shorter
 * constructors leave the list null and the total 0, so code that reads getList on a loading or
 * failed event must handle null.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.TimelineIntervalItem;

import java.util.ArrayList;

public class SocialCommentsTimelineEvent extends SocialBaseEvent {
    protected final ArrayList<TimelineIntervalItem> list;
    protected final int total;

    public SocialCommentsTimelineEvent(int reqestId, int status) {
        this(reqestId, status, null, null, 0);
    }

    public SocialCommentsTimelineEvent(int reqestId, int status, Bundle bundle) {
        this(reqestId, status, bundle, null, 0);
    }

    public SocialCommentsTimelineEvent(int reqestId, int status, Bundle bundle, ArrayList<TimelineIntervalItem> list, int total) {
        super(reqestId, status, bundle);
        this.list = list;
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<TimelineIntervalItem> getList() {
        return list;
    }
}
