/*
 * Routes each social request event to the subhandler registered for its integer request key,
 * running that handler through the base class's executor. At construction every subhandler lists
 * the keys it accepts, and these go into one lookup table; all subhandlers share one provider of
 * this handler's token and profile.
 */
package com.bravebex.social.services

import android.util.SparseArray

import com.bravebex.social.services.subhandlers.CommentsSubhandler
import com.bravebex.social.services.subhandlers.DiveSubhandler
import com.bravebex.social.services.subhandlers.EventsSubhandler
import com.bravebex.social.services.subhandlers.FeedSubhandler
import com.bravebex.social.services.subhandlers.FriendsSubhandler
import com.bravebex.social.services.subhandlers.IAuthDataProvider
import com.bravebex.social.services.subhandlers.NotificationsSubhandler
import com.bravebex.social.services.subhandlers.ReactionsSubhandler
import com.bravebex.social.services.subhandlers.ResourcesSubhandler
import com.bravebex.social.services.subhandlers.ShareContactsSubhandler
import com.bravebex.social.services.subhandlers.SharingSubhandler
import com.bravebex.social.services.subhandlers.SocialSubhandler
import com.bravebex.social.services.subhandlers.UserSubhandler

import de.greenrobot.event.EventBus

import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.services.AuthorizedApiBaseHandler

import java.util.concurrent.ExecutorService

class SocialApiHandler(
        threadExecutor: ExecutorService,
        eventBus: EventBus
) : AuthorizedApiBaseHandler(threadExecutor) {

    /**
     * Declared above the init block because Kotlin runs initializers in order; placed below, it
     * would still be null when init fills it.
     */
    private val map = SparseArray<SocialSubhandler>()

    init {
        createSubhandlers(eventBus).forEach {
            // If two subhandlers claim one key, put keeps the later one in the list, so list order
            // decides the winner.
            it.identitiesCanHandle.forEach { key -> map.put(key, it) }
        }
    }

    fun onEvent(event: SocialRequestEvent) {
        val handler = map[event.requestMean]
        // An event whose key has no subhandler is dropped without any reply.
        handler?.let {
            // handle runs on the executor, not on the caller's thread.
            executeOnThread(Runnable { it.handle(event) })
        }
    }

    private fun createSubhandlers(eventBus: EventBus): List<SocialSubhandler> {
        // Reads token and profile on each call instead of capturing them, so subhandlers see
        // values set after construction.
        val profileProvider = object : IAuthDataProvider {
            override fun getToken(): String?
                = this@SocialApiHandler.token

            override fun getProfile(): ProfileItem?
                = this@SocialApiHandler.profile
        }
        return listOf(
                UserSubhandler(eventBus, profileProvider),
                SharingSubhandler(eventBus, profileProvider),
                ShareContactsSubhandler(eventBus, profileProvider),
                ResourcesSubhandler(eventBus, profileProvider),
                ReactionsSubhandler(eventBus, profileProvider),
                NotificationsSubhandler(eventBus, profileProvider),
                FriendsSubhandler(eventBus, profileProvider),
                FeedSubhandler(eventBus, profileProvider),
                DiveSubhandler(eventBus, profileProvider),
                EventsSubhandler(eventBus, profileProvider),
                CommentsSubhandler(eventBus, profileProvider)
        )
    }
}
