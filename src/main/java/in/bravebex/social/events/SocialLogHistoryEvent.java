package in.bravebex.social.events;

import in.bravebex.social.model.LogHistoryItem;

import java.util.List;

/**
 * A page of the user's watch history. The short constructor is used for the loading (0) and not
 * authorised (3) posts, and leaves items null and the paging fields 0.
 */
public class SocialLogHistoryEvent extends SocialBaseEvent {
    protected final int total;
    protected final int page;
    protected final int perPage;
    protected final List<LogHistoryItem> items;

    public SocialLogHistoryEvent(int requestId, int status) {
        this(requestId, status, 0, 0, 0, null);
    }

    public SocialLogHistoryEvent(int requestId, int status, int total, int page, int perPage,
                                 List<LogHistoryItem> items) {
        super(requestId, status);
        this.total = total;
        this.page = page;
        this.perPage = perPage;
        this.items = items;
    }

    /**
     * From the X-Total-Count header, 0 when it was missing.
     */
    public int getTotal() {
        return total;
    }

    /**
     * The page and page size as requested, not as counted from items.
     */
    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    /**
     * Null unless status is 1.
     */
    public List<LogHistoryItem> getItems() {
        return items;
    }
}
