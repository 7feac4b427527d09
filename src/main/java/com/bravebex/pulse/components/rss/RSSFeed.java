package com.bravebex.pulse.components.rss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed channel: its own fields, the channel image as icon, and its items in document order.
 */
public class RSSFeed extends RSSBase {
    private final List<RSSItem> items = new ArrayList<>();
    private String icon;

    RSSFeed() {
        super((byte) 0);
    }

    void addItem(RSSItem item) {
        items.add(item);
    }

    public List<RSSItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** The channel image URL, or null when the feed names none. */
    public String getIcon() {
        return icon;
    }

    void setIcon(String icon) {
        this.icon = icon;
    }
}
