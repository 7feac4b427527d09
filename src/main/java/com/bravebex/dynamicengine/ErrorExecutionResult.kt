/*
 * Failure result carrying the failing script source and the error message.
 */
package com.bravebex.dynamicengine

class ErrorExecutionResult(val failedCommand: String, val errorMessage: String?) : ScriptExecutionResult() {

}
