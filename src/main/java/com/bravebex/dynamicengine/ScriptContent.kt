/*
 * Groups the ordered script commands that make up one script.
 */
package com.bravebex.dynamicengine

data class ScriptContent (val commands: List<ScriptCommand>)
