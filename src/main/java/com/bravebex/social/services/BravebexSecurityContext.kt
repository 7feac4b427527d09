/*
 * Security context that refuses every credential, whatever identifier is passed.
 */
package com.bravebex.social.services

import com.bravebex.common.framework.security.ISecurityContext

class BravebexSecurityContext : ISecurityContext {

    override fun hasCredential(arg: String?): Boolean {
        return false
    }
}
