/*
 * Plain mutable holder pairing an index and a count with a list of ResourceItem; the fields start
 * at 0, 0 and null until the setters run.
 */
package in.bravebex.social.model;

import java.util.List;

public class TimelineIntervalItem {

    private int mIndex;
    private int mCount;
    private List<ResourceItem> mItems;

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public List<ResourceItem> getItems() {
        return mItems;
    }

    public void setItems(List<ResourceItem> items) {
        mItems = items;
    }
}
