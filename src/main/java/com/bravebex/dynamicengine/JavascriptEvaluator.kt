/*
 * Runs one named function from a script in a fresh Rhino context and returns its result as a
 * string. Each call defines every global object as a read-only, permanent scope property. Objects
 * implementing the contexted interface get a NativeObjectConstructor bound to the same context and
 * scope, so they can convert between JSONObject and script objects during the call. The finally
 * block releases those constructors before exiting the context, so a captured constructor must not
 * be used after the call returns.
 */
package com.bravebex.dynamicengine

import org.json.JSONObject
import org.mozilla.javascript.Callable
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

class JavascriptEvaluator : IJavascriptEvaluator {
    override fun executeJavascript(
        script: String,
        functionName: String,
        params: Array<Any>,
        globalObjects: List<JavascriptEvaluatorJsObjectReference>?
    ): String {
        return with(Context.enter()) {
            // Selects Rhino's interpreter instead of compiling scripts to JVM bytecode.
            optimizationLevel = -1
            try {
                val scope = initStandardObjects()
                val objectConstructor = NativeObjectConstructor(this, scope)

                globalObjects?.forEach {
                    val contextedObj = it.obj
                    if(contextedObj is IJavascriptEvaluator.IContextedJsObjectReference)
                        contextedObj.captureConstructor(objectConstructor)

                    scope.defineProperty(
                        it.name,
                        it.obj,
                        ScriptableObject.READONLY or ScriptableObject.PERMANENT
                    )
                }

                evaluateString(scope, script, "JavaScript", 1, null)
                val fObj = scope.get(functionName, scope)
                // A missing name yields Scriptable.NOT_FOUND, which is not a Function, so the
                // lookup fails here.
                if (fObj !is Function) {
                    throw DynamicExecutorException("Cannot find $functionName function in script")
                }
                Context.toString(fObj.call(this, scope, scope, params))
            } finally {
                globalObjects?.forEach {
                    val contextedObj = it.obj
                    if(contextedObj is IJavascriptEvaluator.IContextedJsObjectReference)
                        contextedObj.releaseConstructor()
                }
                Context.exit()
            }
        }
    }

    /**
     * Serves as the JSON reviver and replacer: objects[1] is the value argument, so every value
     * passes through unchanged.
     */
    class EmptyCallable: Callable {
        override fun call(context: Context, scope: Scriptable, holdable: Scriptable, objects: Array<Any>): Any {
            return objects[1]
        }
    }

    class NativeObjectConstructor(
        val context: Context,
        val scope: Scriptable
    ) {
        fun fromJson(obj: JSONObject): ScriptableObject {
            return NativeJSON.parse(context, scope, obj.toString(), EmptyCallable()) as ScriptableObject
        }

        fun toJson(obj: ScriptableObject): JSONObject? {
            // Uses an indent of 2 and parses the resulting text back into a JSONObject.
            return NativeJSON.stringify(context, scope, obj, EmptyCallable(), 2).let {
                JSONObject(it as String)
            }
        }
    }
}
