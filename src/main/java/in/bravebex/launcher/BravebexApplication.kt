package `in`.bravebex.launcher

import android.app.Service

import com.bravebex.common.utils.HLog
import com.bravebex.main.BaseApplication
import com.facebook.FacebookSdk

import `in`.bravebex.components.ApplicationComponent
import `in`.bravebex.playlist.PlaylistSocialService
import `in`.bravebex.social.events.AuthenticatedEvent

import io.michaelrocks.lightsaber.Injector
import io.michaelrocks.lightsaber.Lightsaber

import kotlin.reflect.KClass

/**
 * The app's Application: one injector for every screen, and the social backend service that
 * answers the sign-in and social requests.
 */
class BravebexApplication : BaseApplication() {
    override val injector: Injector by lazy { Lightsaber.get().createInjector(ApplicationComponent()) }

    override val services: List<KClass<out Service>> = listOf(PlaylistSocialService::class)

    /** The Facebook SDK is set up before any screen asks for its LoginManager. */
    override fun onCreate() {
        FacebookSdk.sdkInitialize(applicationContext)
        super.onCreate()
    }

    /**
     * BaseApplication registers the application on the bus (sticky), and EventBus only takes
     * subscribers with an onEvent method: the latest sign-in state is logged.
     */
    fun onEvent(event: AuthenticatedEvent) {
        HLog.d(TAG, "Authentication status " + event.status)
    }
}
