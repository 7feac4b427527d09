/*
 * Pairs a global name with the object that scripts see under it.
 */
package com.bravebex.dynamicengine

class JavascriptEvaluatorJsObjectReference(val name: String, val obj: Any)
