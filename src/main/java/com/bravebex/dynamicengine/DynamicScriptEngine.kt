/*
 * Runs a script's commands in order, each as JavaScript wrapped in a template that parses the
 * current context and the previous results. Each step's returned object replaces the context. If
 * that object holds a commands array, each entry goes to the first handler whose canHandle accepts
 * it, and the responses become the results for the next step. An unhandled command only adds a
 * message, while any exception stops the run with an ErrorExecutionResult naming the failing
 * command's content.
 */
package com.bravebex.dynamicengine

import com.bravebex.extensions.cast
import com.bravebex.extensions.toList

import org.json.JSONArray
import org.json.JSONObject

class DynamicScriptEngine(private val commandHandlers: List<IDynamicScriptCommandHandler>,
                          private val jsEval: IJavascriptEvaluator) {
    /**
     * #fun# receives the command source and #functionName# the function to call; p2 falls back to
     * an empty array when missing.
     */
    val scriptTemplate = "function wrapper(p1,p2) { \n" +
            " var ctx = JSON.parse(p1); \n" +
            "var results = JSON.parse(p2||'[]'); \n" +
            "#fun# \n" +
            "var newCtx = #functionName#(ctx, results); \n" +
            "return JSON.stringify(newCtx);}"

    fun executeDynamicScript(script: ScriptContent, parameters: Map<String, String>): ScriptExecutionResult {
        var ctx = JSONObject(parameters)
        val messages = ArrayList<String>(0)
        var results = JSONArray()
        for (command in script.commands) {
            try {
                val newContent = scriptTemplate.replace("#fun#", command.content)
                        .replace("#functionName#", command.functionName)
                val res = jsEval.executeJavascript(newContent, "wrapper", arrayOf<Any>(ctx.toString(), results.toString()))
                ctx = JSONObject(res)

                if (ctx.has("commands")) {
                    // Results are reset only when commands are present, so a step without commands
                    // passes the earlier results on unchanged.
                    results = JSONArray()
                    val jsonCommands = ctx.getJSONArray("commands")
                    jsonCommands.toList().cast<JSONObject>().forEach {
                        val handler = commandHandlers.find { handler -> handler.canHandle(it) }
                        if (handler != null) {
                            results.put(handler.handle(it))
                        } else
                            messages.add("No handler for command: $it")
                    }
                }
            }  catch (e: DynamicExecutorException) {
                return ErrorExecutionResult(command.content, "Engine error: ${e.message}")
            } catch (e: Exception) {
                return ErrorExecutionResult(command.content, e.message)
            }
        }
        return SuccessExecutionResult(ctx, messages)
    }
}
