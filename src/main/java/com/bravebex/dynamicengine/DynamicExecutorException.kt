/*
 * Signals an engine failure, reported with an "Engine error" prefix.
 */
package com.bravebex.dynamicengine

class DynamicExecutorException(message: String): Exception(message) {

}
