package in.bravebex.social.model;

import com.bravebex.social.services.models.sources.SourceModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One resource of the user's feed. The id is fixed at construction; the rest is filled by the
 * feed parser. Lists, arrays and the reactions map start empty rather than null, because the
 * parser skips their setters when the server sent nothing.
 */
public class FeedItem {

    private final String id;
    private String title = null;
    private String icon = null;
    private String resourceType = null;
    private String ownerFacebookId = null;
    /**
     * Creation time in milliseconds on the device clock.
     */
    private long time = 0L;
    private long viewCount = 0L;
    private int commentsCount = 0;
    private int reactionCount = 0;
    private String myReaction = null;
    private long duration = 0L;
    private long pubDate = 0L;
    private String description = null;
    private String url = null;
    private String author = null;
    private boolean bookmarkedByMe = false;
    private int totalConnectionCount = 0;
    private SourceModel source = null;
    private ArrayList<CommentModel> comments = new ArrayList<>();
    private ArrayList<ProfileItem> connections = new ArrayList<>();
    private String[] users = new String[0];
    /**
     * Reaction tag to count, as sent in the server's "count" object.
     */
    private HashMap<String, Long> reactions = new HashMap<>();
    private String[] metaTags = new String[0];

    public FeedItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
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
     * The server's "type" of the resource, for example a video or an article.
     */
    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getOwnerFacebookId() {
        return ownerFacebookId;
    }

    public void setOwnerFacebookId(String ownerFacebookId) {
        this.ownerFacebookId = ownerFacebookId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getReactionCount() {
        return reactionCount;
    }

    public void setReactionCount(int reactionCount) {
        this.reactionCount = reactionCount;
    }

    /**
     * The current user's reaction tag, or "" when there is none.
     */
    public String getMyReaction() {
        return myReaction;
    }

    public void setMyReaction(String myReaction) {
        this.myReaction = myReaction;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public boolean isBookmarkedByMe() {
        return bookmarkedByMe;
    }

    public void setBookmarkedByMe(boolean bookmarkedByMe) {
        this.bookmarkedByMe = bookmarkedByMe;
    }

    public int getTotalConnectionCount() {
        return totalConnectionCount;
    }

    public void setTotalConnectionCount(int totalConnectionCount) {
        this.totalConnectionCount = totalConnectionCount;
    }

    /**
     * Null when the item has no source or the source could not be parsed.
     */
    public SourceModel getSource() {
        return source;
    }

    public void setSource(SourceModel source) {
        this.source = source;
    }

    /**
     * At most the last comment, as the feed sends only that one.
     */
    public ArrayList<CommentModel> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CommentModel> comments) {
        this.comments = comments;
    }

    public ArrayList<ProfileItem> getConnections() {
        return connections;
    }

    public void setConnections(ArrayList<ProfileItem> connections) {
        this.connections = connections;
    }

    public String[] getUsers() {
        return users;
    }

    public void setUsers(String[] users) {
        this.users = users;
    }

    public HashMap<String, Long> getReactions() {
        return reactions;
    }

    public void setReactions(HashMap<String, Long> reactions) {
        this.reactions = reactions;
    }

    public String[] getMetaTags() {
        return metaTags;
    }

    public void setMetaTags(String[] metaTags) {
        this.metaTags = metaTags;
    }
}
