/*
 * Empty base type for script execution outcomes, such as a success.
 */
package com.bravebex.dynamicengine

abstract class ScriptExecutionResult {

}
