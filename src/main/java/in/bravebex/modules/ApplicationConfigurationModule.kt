/*
 * Declares three singleton bindings for the Lightsaber injector: an app transitions object, an
 * auth transitions object and an onboarding configuration. Each @Provides method is called through
 * its matching MethodProvider class, which rejects a null result.
 */
package `in`.bravebex.modules

import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.infrastructure.IAuthTransitions
import com.bravebex.onboarding.IOnboardingConfig

import `in`.bravebex.utils.AppTransitions
import `in`.bravebex.utils.AuthTransitions

import io.michaelrocks.lightsaber.Module
import io.michaelrocks.lightsaber.Provides

import javax.inject.Singleton

@Module
@Singleton
class ApplicationConfigurationModule {
    @Provides
    @Singleton
    fun getTransitions(): IAppTransitions {
        return AppTransitions()
    }

    @Provides
    @Singleton
    fun getAuthTransitions(): IAuthTransitions {
        return AuthTransitions()
    }

    @Provides
    @Singleton
    fun getOnboardingConfig(): IOnboardingConfig {
        // The anonymous config always reports an empty phoneAuthCountries list.
        return object : IOnboardingConfig {
            override val phoneAuthCountries: List<String>
                get() = emptyList()
        }
    }
}
