/*
 * Answer to a single-bookmark request: it keeps the BookmarksRequestEvent that caused it together
 * with the resulting checked state. The bundle is always null here.
 */
package in.bravebex.social.events;

public class BookmarkStatusReceivedEvent extends SocialBaseEvent {
    private final boolean bookmarkCheckedState;
    private final BookmarksRequestEvent request;

    /**
     * Defaults the status to STATUS_LOADED, so only the four-argument form can report a failure.
     */
    public BookmarkStatusReceivedEvent(BookmarksRequestEvent request, int requestIdentity, boolean bookmarkCheckedState) {
        this(request, requestIdentity, STATUS_LOADED, bookmarkCheckedState);
    }

    public BookmarkStatusReceivedEvent(BookmarksRequestEvent request, int requestIdentity, int status, boolean bookmarkCheckedState) {
        super(requestIdentity, status);
        this.bookmarkCheckedState = bookmarkCheckedState;
        this.request = request;
    }

    public boolean isBookmarkCheckedState() {
        return bookmarkCheckedState;
    }

    public BookmarksRequestEvent getRequest() {
        return request;
    }
}
