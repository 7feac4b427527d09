/*
 * Holds a script's source and its entry function, which defaults to execute.
 */
package com.bravebex.dynamicengine

data class ScriptCommand (val content: String, val functionName: String = "execute")
