package in.bravebex.social.model;

/**
 * One line of a resource's reactions summary: the reaction type, how many users chose it and
 * whether the current user is one of them.
 */
public class SummaryReactionItem {

    private String type = null;
    private int count = 0;
    private boolean added = false;

    public SummaryReactionItem() {
    }

    /**
     * One of SocialConstants.EMOTIONS_TAGS, or another tag the server knows. Callers skip tags
     * they do not know.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * True when the current user has reacted with this type.
     */
    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
