/*
 * A named provider that logs out and turns JSON content into a security context.
 */
package com.bravebex.security

import com.bravebex.common.framework.security.ISecurityContext
import org.json.JSONObject

interface IAuthenticationProvider {
    val name: String
    fun logout()
    fun parseContent(content: JSONObject): ISecurityContext
}
