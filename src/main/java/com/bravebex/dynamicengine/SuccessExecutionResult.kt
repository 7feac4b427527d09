/*
 * Successful script outcome carrying a JSON result context and warning messages.
 */
package com.bravebex.dynamicengine

import org.json.JSONObject

class SuccessExecutionResult(
    val resultContext: JSONObject,
    val warnings: List<String>
) : ScriptExecutionResult()
