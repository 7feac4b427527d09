package `in`.bravebex.launcher

import android.app.Service

import com.bravebex.common.utils.HLog
import com.bravebex.main.BaseApplication
import com.facebook.FacebookSdk

import `in`.bravebex.components.ApplicationComponent
import `in`.bravebex.launcher.events.ReferralUrlReadyEvent
import `in`.bravebex.launcher.services.SensorService
import `in`.bravebex.playlist.PlaylistSocialService
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialGetReferralLinkEvent
import `in`.bravebex.social.events.SocialRequestEvent

import io.michaelrocks.lightsaber.Injector
import io.michaelrocks.lightsaber.Lightsaber

import kotlin.reflect.KClass

/**
 * The app's Application: one injector for every screen, the social backend service that
 * answers the sign-in and social requests, and the tilt-to-VR service.
 */
class BravebexApplication : BaseApplication() {
    override val injector: Injector by lazy { Lightsaber.get().createInjector(ApplicationComponent()) }

    override val services: List<KClass<out Service>> = listOf(PlaylistSocialService::class, SensorService::class)

    /** The Facebook SDK is set up before any screen asks for its LoginManager. */
    override fun onCreate() {
        FacebookSdk.sdkInitialize(applicationContext)
        super.onCreate()
    }

    /**
     * BaseApplication registers the application on the bus (sticky), and EventBus only takes
     * subscribers with an onEvent method: the latest sign-in state is logged, and a signed-in
     * user's referral link is fetched and kept as the sticky ReferralUrlReadyEvent.
     */
    fun onEvent(event: AuthenticatedEvent) {
        HLog.d(TAG, "Authentication status " + event.status)
        // A signed-in user's referral link, which the Voyager screens share
        if (event.status == SocialBaseEvent.STATUS_LOADED) {
            eventBus.post(SocialRequestEvent(SocialRequestEvent.REQUEST_REFERRAL_LINK))
        }
    }

    fun onEvent(event: SocialGetReferralLinkEvent) {
        if (event.status == SocialBaseEvent.STATUS_LOADED) {
            eventBus.postSticky(ReferralUrlReadyEvent(event.url))
        }
    }
}
