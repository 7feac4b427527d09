/*
 * Answers permission checks from a list of security contexts. Each capability check passes when at
 * least one context holds the matching credential id. A user counts as anonymous when no context
 * is a FullFeaturedUserSecurityContext.
 */
package com.bravebex.security

import com.bravebex.common.framework.security.ISecurityContext
import com.bravebex.social.services.FullFeaturedUserSecurityContext

object AuthenticationHelpers {
    /**
     * An empty list yields false, because any finds no element to test.
     */
    private fun hasCredential(securityContexts:  List<ISecurityContext>, id: String): Boolean {
        return securityContexts.any { it.hasCredential(id) }
    }

    fun canComment(securityContexts: List<ISecurityContext>) = hasCredential(securityContexts, FullFeaturedUserSecurityContext.CAN_ADD_COMMENTS)
    fun canVote(securityContexts: List<ISecurityContext>) = hasCredential(securityContexts, FullFeaturedUserSecurityContext.CAN_ADD_VOTE)
    fun canFollow(securityContexts: List<ISecurityContext>) = hasCredential(securityContexts, FullFeaturedUserSecurityContext.CAN_FOLLOW_USER)
    fun canReport(securityContexts: List<ISecurityContext>) = hasCredential(securityContexts, FullFeaturedUserSecurityContext.CAN_REPORT_RESOURCE)

    fun isAnonymous(securityContexts: List<ISecurityContext>) = !securityContexts.any { it is FullFeaturedUserSecurityContext }
}
