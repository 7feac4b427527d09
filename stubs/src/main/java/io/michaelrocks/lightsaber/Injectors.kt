// Stand-in for the Kotlin extensions of the Lightsaber dependency-injection library
// (io.michaelrocks.lightsaber), which no registry serves. Written for this project from its callers.
package io.michaelrocks.lightsaber

import kotlin.reflect.KClass

/**
 * Kotlin form of [Injector.getInstance]: `injector.getInstance(Foo::class)`.
 */
fun <T : Any> Injector.getInstance(type: KClass<T>): T = getInstance(type.java)
