/*
 * Base security context that grants a fixed set of four social actions: adding comments, voting,
 * following users and reporting resources. Any other identifier, including null, is refused.
 */
package com.bravebex.social.services

import com.bravebex.common.framework.security.ISecurityContext

abstract class FullFeaturedUserSecurityContext : ISecurityContext {

    override fun hasCredential(id: String?): Boolean {
        // The match is exact string equality, so "Add_Comments" is refused.
        return id == CAN_ADD_COMMENTS
                || id == CAN_ADD_VOTE
                || id == CAN_FOLLOW_USER
                || id == CAN_REPORT_RESOURCE
    }

    companion object {
        val CAN_ADD_COMMENTS = "add_comments"
        val CAN_ADD_VOTE = "add_vote"
        val CAN_FOLLOW_USER = "follow_user"
        val CAN_REPORT_RESOURCE = "report_resource"
    }
}
