/*
 * Command contract: canHandle selects a command, and handle returns its JSON reply.
 */
package com.bravebex.dynamicengine

import org.json.JSONObject

interface IDynamicScriptCommandHandler {
    fun canHandle(command: JSONObject): Boolean
    fun handle(command: JSONObject): JSONObject
}
