/*
 * Lightsaber provider that obtains IAppTransitions by calling getTransitions on the module it
 * holds and returns the value as Any.
 */
package `in`.bravebex.modules

import com.bravebex.infrastructure.IAppTransitions

import io.michaelrocks.lightsaber.Injector
import io.michaelrocks.lightsaber.internal.AbstractInjectingProvider

open class `ApplicationConfigurationModule$MethodProvider$0`(private val module: ApplicationConfigurationModule, injector: Injector?)
    : AbstractInjectingProvider(injector) {

    override fun getWithInjector(injector: Injector?): Any {
        val value: IAppTransitions? = module.getTransitions()
        // A null from the module method becomes an immediate NullPointerException, so null never
        // reaches the place being injected.
        if (value == null) {
            throw NullPointerException("Provider method returned null")
        }
        return value
    }
}
