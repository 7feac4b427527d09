package com.bravebex.pulse.components.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a feed and its items share: title, link, description, publication date and categories.
 * The setters are public, as the handlers outside this package rewrite the description.
 */
public abstract class RSSBase {
    private final List<String> categories;
    private String title;
    private Uri link;
    private String description;
    private Date pubDate;

    RSSBase(byte categoryCapacity) {
        categories = new ArrayList<>(categoryCapacity);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Uri getLink() {
        return link;
    }

    public void setLink(Uri link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public List<String> getCategories() {
        return categories;
    }

    void addCategory(String category) {
        categories.add(category);
    }
}
