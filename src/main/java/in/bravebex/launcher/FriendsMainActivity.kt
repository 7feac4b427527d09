package `in`.bravebex.launcher

import com.bravebex.common.framework.Scene

import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialAuthRequestEvent
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.scenes.FriendsListScene

/**
 * VR start for the friends list: the signed-in user's friends and followed users, and people
 * search. Nobody signed in is signed in as the player signs in; the profile, which the lists and
 * the search need, is asked for once somebody is.
 */
class FriendsMainActivity : MainActivity() {
    private var signedIn = false
    private lateinit var scene: FriendsListScene

    override fun createScene(): Scene = object : FriendsListScene(sceneManager, resourcesManager, soundManager) {
        override fun requestProfile() {
            if (signedIn) super.requestProfile()
        }
    }.also { scene = it }

    override fun onStart() {
        super.onStart()
        val auth = eventBus.getStickyEvent(AuthenticatedEvent::class.java) as AuthenticatedEvent?
        if (auth?.status == SocialBaseEvent.STATUS_LOADED) onEventMainThread(auth) else eventBus.post(SocialAuthRequestEvent())
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        signedIn = event.status == SocialBaseEvent.STATUS_LOADED
        if (signedIn) scene.requestProfile()
    }
}
