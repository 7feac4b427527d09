/*
 * Carries a reaction summary as a list of SummaryReactionItem next to the identity, status and
 * optional Bundle. Every constructor chains to the four-argument one, so through either shorter
 * one getReactions returns null rather than an empty list.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.SummaryReactionItem;

import java.util.ArrayList;

public class SocialSummaryReactionsEvent extends SocialBaseEvent {

    protected final ArrayList<SummaryReactionItem> list;

    public SocialSummaryReactionsEvent(int requestIdentity, int status) {
        this(requestIdentity, status, null);
    }

    public SocialSummaryReactionsEvent(int requestIdentity, int status, Bundle data) {
        this(requestIdentity, status, data, null);
    }

    public SocialSummaryReactionsEvent(int requestIdentity, int status, Bundle data, ArrayList<SummaryReactionItem> list) {
        super(requestIdentity, status, data);
        this.list = list;
    }

    public ArrayList<SummaryReactionItem> getReactions() {
        return list;
    }
}
