/*
 * Runs a single script function once with the parameters as JSON and lets the script call back
 * into Kotlin through a global object named Global. CommandsProxy backs that object. The evaluator
 * hands it a constructor through captureConstructor, and execute uses that constructor to convert
 * between script objects and JSON while dispatching to the first matching command handler.
 * Warnings gathered during the run travel with the success result, and exceptions yield an
 * ErrorExecutionResult.
 */
package com.bravebex.dynamicengine

import org.json.JSONException
import org.json.JSONObject
import org.mozilla.javascript.ScriptableObject

class DynamicScriptEngine2(
    private val commandHandlers: List<IDynamicScriptCommandHandler>,
    private val jsEval: IJavascriptEvaluator
) {
    class CommandsProxy(private val commandHandlers: List<IDynamicScriptCommandHandler>) : IJavascriptEvaluator.IContextedJsObjectReference {
        /**
         * While this is null, execute cannot convert its argument and returns null with a warning.
         */
        var ctor: JavascriptEvaluator.NativeObjectConstructor? = null
        val warnings = ArrayList<String>()


        override fun captureConstructor(ctr: JavascriptEvaluator.NativeObjectConstructor) {
            ctor = ctr
        }

        override fun releaseConstructor() {
            ctor = null
        }

        /**
         * Returns the handler's response as a script object; it returns null and records a warning
         * when the argument is null, cannot be converted or has no handler.
         */
        fun execute(obj: ScriptableObject?): ScriptableObject? {
            if (obj == null) {
                warnings.add("Global.execute called with null as argument")
            } else {
                val json = toJsonObject(obj)
                if (json != null) {
                    val handler = commandHandlers.find { it.canHandle(json) }
                    if (handler != null) {
                        val response = handler.handle(json)
                        return toScriptable(response)
                    } else
                        warnings.add("No command found to handle $obj")
                } else
                    warnings.add("JS object $obj cannot be transformed to JSON object")
            }
            return null
        }

        /**
         * A JSONException during conversion becomes a warning and a null result; other exceptions
         * propagate.
         */
        fun toJsonObject(obj: ScriptableObject): JSONObject? {
            try {
                return ctor?.toJson(obj)
            } catch (ex: JSONException) {
                warnings.add("Error on constructing json: ${ex.message}")
            }
            return null
        }

        fun toScriptable(json: JSONObject): ScriptableObject? {
            return ctor?.fromJson(json)
        }
    }

    fun executeDynamicScript(script: ScriptCommand, parameters: Map<String, Any?>): ScriptExecutionResult {
        val scriptTemplate = "function wrapper(p1) { \n" +
                " var param1 = JSON.parse(p1||'{}'); \n" +
                "#fun# \n" +
                "var newCtx = #functionName#(param1); \n" +
                "return JSON.stringify(newCtx);}"
        try {
            val inputParam = JSONObject(parameters).toString()
            val params = arrayOf<Any>(inputParam)
            val newContent = scriptTemplate.replace("#fun#", script.content)
                .replace("#functionName#", script.functionName)
            // A fresh proxy per call keeps one run's warnings out of the next.
            val proxy = CommandsProxy(commandHandlers)
            val refs = listOf(JavascriptEvaluatorJsObjectReference("Global", proxy))
            val result = jsEval.executeJavascript(newContent, "wrapper", params, refs)
            val ctx = JSONObject(result)
            return SuccessExecutionResult(ctx, proxy.warnings)
        } catch (e: DynamicExecutorException) {
            return ErrorExecutionResult(script.content, "Engine error: ${e.message}")
        } catch (e: Exception) {
            return ErrorExecutionResult(script.content, e.message)
        }
    }
}
