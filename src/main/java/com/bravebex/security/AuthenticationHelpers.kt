package com.bravebex.security

import com.bravebex.common.framework.security.ISecurityContext
import com.bravebex.social.services.FullFeaturedUserSecurityContext

object AuthenticationHelpers {
    /**
     * True when at least one context grants the credential; an empty list grants nothing.
     */
    private fun hasCredential(scs:  List<ISecurityContext>, id: String): Boolean {
        return scs.any { it.hasCredential(id) }
    }

    fun canComment(scs: List<ISecurityContext>) = hasCredential(scs, FullFeaturedUserSecurityContext.CAN_ADD_COMMENTS)
    fun canVote(scs: List<ISecurityContext>) = hasCredential(scs, FullFeaturedUserSecurityContext.CAN_ADD_VOTE)
    fun canFollow(scs: List<ISecurityContext>) = hasCredential(scs, FullFeaturedUserSecurityContext.CAN_FOLLOW_USER)
    fun canReport(scs: List<ISecurityContext>) = hasCredential(scs, FullFeaturedUserSecurityContext.CAN_REPORT_RESOURCE)

    /**
     * Anonymous means no FullFeaturedUserSecurityContext is present, so an empty list counts as
     * anonymous.
     */
    fun isAnonymous(scs: List<ISecurityContext>) = !scs.any { it is FullFeaturedUserSecurityContext }
}
