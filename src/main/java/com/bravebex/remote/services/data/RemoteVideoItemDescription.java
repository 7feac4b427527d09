/*
 * Mutable holder for one remote video as shown in lists: title, counts, comments, connections,
 * owner and tags, plus a Bundle of free-form payloads. Its type and id together make up a scheme
 * id of the form "type:id". setSchemeId splits that id and getSchemeId joins it back.
 * FacebookRequests fills the scheme id, the title and an ownerFacebookId payload; the other fields
 * are set through plain setters. Lists, arrays and the Bundle are stored and returned by
 * reference, so a caller's later changes show through.
 */
package com.bravebex.remote.services.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.social.services.models.sources.SourceModel;

import in.bravebex.social.model.CommentModel;
import in.bravebex.social.model.ProfileItem;

import java.util.List;
import java.util.Locale;

public class RemoteVideoItemDescription {
    private String id;
    private String type;
    private String title;
    private String icon;
    private String description;
    private SourceModel source;
    private long created;
    /**
     * Starts as an empty Bundle, so getPayloads never returns null unless setPayloads(null) was
     * called.
     */
    private Bundle payloads = new Bundle();
    private int viewCount;
    private int commentCount;
    private int reactionCount;
    private String myReaction;
    private List<CommentModel> comments;
    private List<ProfileItem> connections;
    private int totalConnectionCount;
    /**
     * Kept as the caller's array; setReactionsAmounts does not copy it and getReactionsAmounts
     * returns the same array.
     */
    private int[] reactionsAmounts;
    private boolean bookmarkedByMe;
    private String url;
    /**
     * Separate from the "ownerFacebookId" payload key; FacebookRequests writes only the payload,
     * so this field stays null for search results.
     */
    private String ownerFacebookId;
    private String resourceType;
    private String author;
    private List<String> categories;

    public String getId() {
        return id;
    }

    /**
     * A null or empty type is reported as "unknown", and a null id prints as "null": type
     * "facebook" and id "123" give "facebook:123", while type null gives "unknown:123".
     */
    public String getSchemeId() {
        return String.format(Locale.ENGLISH, "%s:%s", TextUtils.isEmpty(type) ? "unknown" : type, id);
    }

    /**
     * Splits at the first colon only, so "a:b:c" gives type "a" and id "b:c", and ":x" gives an
     * empty type that getSchemeId shows as "unknown". A string with no colon makes indexOf return
     * -1, and substring(0, -1) throws StringIndexOutOfBoundsException; null throws
     * NullPointerException.
     */
    public void setSchemeId(String schemeId) {
        int index = schemeId.indexOf(':');
        this.type = schemeId.substring(0, index);
        this.id = schemeId.substring(index + 1);
    }

    /**
     * Boxed so that null can mean no duration was set.
     */
    private Long duration;
    private List<String> metaTags;

    public String getMyReaction() {
        return myReaction;
    }

    public void setMyReaction(String myReaction) {
        this.myReaction = myReaction;
    }

    public String getType() {
        return type;
    }

    /**
     * Changes the type half of the scheme id without touching the id.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Returns the live Bundle, so putting keys into it changes this item.
     */
    public Bundle getPayloads() {
        return payloads;
    }

    public void setPayloads(Bundle payloads) {
        this.payloads = payloads;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getReactionCount() {
        return reactionCount;
    }

    public void setReactionCount(int reactionCount) {
        this.reactionCount = reactionCount;
    }

    public SourceModel getSource() {
        return source;
    }

    public void setSource(SourceModel source) {
        this.source = source;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public List<CommentModel> getComments() {
        return comments;
    }

    public void setComments(List<CommentModel> comments) {
        this.comments = comments;
    }

    public List<ProfileItem> getConnections() {
        return connections;
    }

    public void setConnections(List<ProfileItem> connections) {
        this.connections = connections;
    }

    public int getTotalConnectionCount() {
        return totalConnectionCount;
    }

    public void setTotalConnectionCount(int totalConnectionCount) {
        this.totalConnectionCount = totalConnectionCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReactionsAmounts(int[] reactionsAmounts) {
        this.reactionsAmounts = reactionsAmounts;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public List<String> getMetaTags() {
        return metaTags;
    }

    public void setMetaTags(List<String> metaTags) {
        this.metaTags = metaTags;
    }

    public int[] getReactionsAmounts() {
        return reactionsAmounts;
    }

    public String getOwnerFacebookId() {
        return ownerFacebookId;
    }

    public boolean isBookmarkedByMe() {
        return bookmarkedByMe;
    }

    public void setBookmarkedByMe(boolean bookmarkedByMe) {
        this.bookmarkedByMe = bookmarkedByMe;
    }

    public void setOwnerFacebookId(String ownerFacebookId) {
        this.ownerFacebookId = ownerFacebookId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }
}
