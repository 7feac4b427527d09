/*
 * Calls a named function in a script with the given parameters, optionally exposing Kotlin objects
 * as globals, and returns a string.
 */
package com.bravebex.dynamicengine

interface IJavascriptEvaluator {
    interface IContextedJsObjectReference {
        fun captureConstructor(ctr: JavascriptEvaluator.NativeObjectConstructor)
        fun releaseConstructor()
    }

    fun executeJavascript(script: String, functionName: String, params: Array<Any>, globalObjects: List<JavascriptEvaluatorJsObjectReference>? = null): String

}
