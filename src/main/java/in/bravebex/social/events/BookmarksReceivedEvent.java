/*
 * Carries one page of bookmark data, the ApiCollectionParameters that produced it and a total
 * count. The bundle is always null.
 */
package in.bravebex.social.events;

import in.bravebex.social.services.data.BookmarkData;
import in.bravebex.social.services.network.ApiCollectionParameters;

import java.util.ArrayList;

public class BookmarksReceivedEvent extends SocialBaseEvent {
    private final ArrayList<BookmarkData> bookmarks;
    private final ApiCollectionParameters parameters;
    private final int total;

    public BookmarksReceivedEvent(int requestId, int status, ArrayList<BookmarkData> bookmarks, ApiCollectionParameters parameters, int total) {
        super(requestId, status);
        this.bookmarks = bookmarks;
        this.parameters = parameters;
        this.total = total;
    }

    /**
     * Sets total to 0, so callers can't tell "no total given" from an empty collection.
     */
    public BookmarksReceivedEvent(int requestId, int status, ArrayList<BookmarkData> bookmarks, ApiCollectionParameters parameters) {
        this(requestId, status, bookmarks, parameters, 0);
    }

    public ArrayList<BookmarkData> getBookmarks() {
        return bookmarks;
    }

    public ApiCollectionParameters getParameters() {
        return parameters;
    }

    public int getTotal() {
        return total;
    }
}
