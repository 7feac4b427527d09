/*
 * Holds one parsed feed entry: content, author, media content, an enclosure and an ordered list of
 * thumbnails, on top of what RSSBase keeps, such as title, link and date. Package-private setters
 * and addThumbnail let same-package code fill the item. Author and media content have public
 * setters. Outside callers read thumbnails only through a read-only view.
 */
package com.bravebex.pulse.components.rss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RSSItem extends RSSBase {
    private final List<MediaThumbnail> thumbnails;
    private MediaEnclosure enclosure;
    private String content;
    private String author;
    private MediaContent mediaContent;

    /**
     * Both capacities only size the initial storage; the thumbnail list still grows past
     * thumbnailCapacity, and a negative value makes ArrayList throw IllegalArgumentException.
     */
    RSSItem(byte categoryCapacity, byte thumbnailCapacity) {
        super(categoryCapacity);
        thumbnails = new ArrayList<>(thumbnailCapacity);
    }

    void addThumbnail(MediaThumbnail thumbnail) {
        thumbnails.add(thumbnail);
    }

    /**
     * The view is live, so thumbnails added later show up in a list returned earlier.
     */
    public List<MediaThumbnail> getThumbnails() {
        return Collections.unmodifiableList(thumbnails);
    }

    public String getContent() {
        return content;
    }

    public String getAuthor() {
        return author;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setMediaContent(final MediaContent mediaContent) {
        this.mediaContent = mediaContent;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    void setContent(String content) {
        this.content = content;
    }

    public MediaEnclosure getEnclosure() {
        return enclosure;
    }

    void setEnclosure(MediaEnclosure enclosure) {
        this.enclosure = enclosure;
    }

    /**
     * Author and media content are left out, and unset fields print as "null".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("title: " + getTitle() + "\n");
        builder.append("url: " + getLink() + "\n");
        builder.append("date: " + getPubDate() + "\n");
        builder.append("content: " + content + "\n");
        builder.append("thumbnails: " + thumbnails.toString() + "\n");
        builder.append("media: " + enclosure);
        return builder.toString();
    }
}
