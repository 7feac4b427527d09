/*
 * Declares the application's singleton-scoped Lightsaber injection component, which supplies the
 * configuration module to the dependency graph.
 */
package `in`.bravebex.components

import `in`.bravebex.modules.ApplicationConfigurationModule

import io.michaelrocks.lightsaber.Component
import io.michaelrocks.lightsaber.Provides

import javax.inject.Singleton

@Component
@Singleton
class ApplicationComponent {
    @Provides
    val transitionsModule: ApplicationConfigurationModule
        get() = ApplicationConfigurationModule()
}
