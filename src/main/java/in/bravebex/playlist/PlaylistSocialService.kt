/*
 * Builds the fixed set of hosted handlers that HostService serves through getHandlers, each wired
 * to the event bus given at construction. Most handlers share one cached thread pool. Bookmarks
 * get their own single-thread executor and RSS gets a priority-limited pool, so work on those two
 * never queues in the shared pool. Several handlers also receive the service itself.
 * FacebookLoginHandler and BravebexAuthHandler take the bus through an EventBusWrapper rather than
 * directly.
 */
package `in`.bravebex.playlist

import com.bravebex.authentication.facebook.handlers.FacebookLoginHandler
import com.bravebex.common.services.HostService
import com.bravebex.common.services.IHostedHandler
import com.bravebex.handlers.BravebexAuthHandler
import com.bravebex.infrastructure.EventBusWrapper
import com.bravebex.social.services.AuthenticationApiHandler
import com.bravebex.social.services.BookmarksApiHandler
import com.bravebex.social.services.ConstantsNetworkConfiguration
import com.bravebex.social.services.NoCertificateCheckFetcher
import com.bravebex.social.services.RecommendationApiHandler
import com.bravebex.social.services.SocialApiHandler
import com.bravebex.pulse.services.InboxApiHandler
import com.bravebex.pulse.services.PulseApiHandler
import com.bravebex.pulse.services.ReadabilityHandler
import com.bravebex.pulse.services.RssHandler
import com.bravebex.remote.external.services.ExternalSourcesHandler
import com.bravebex.social.services.FacebookUploadHandler
import com.bravebex.social.services.TwitterApiHandler
import com.bravebex.social.services.subhandlers.IStringResourceProvider
import `in`.bravebex.launcher.utils.newPriorityLimitedCachedThreadPool

import de.greenrobot.event.EventBus

import `in`.bravebex.launcher.services.FileInfoHandler

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PlaylistSocialService @JvmOverloads constructor(eventBus: EventBus = EventBus.getDefault())
    : HostService(eventBus) {

    /**
     * The cached pool reuses idle threads and creates new ones on demand, with no upper bound, for
     * every handler passed this executor.
     */
    private val threadExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Filled once in init, so getHandlers returns the same list on every call.
     */
    private val handlers: Iterable<IHostedHandler>
    override fun getHandlers(): Iterable<IHostedHandler> = handlers

    init {
        val bus = EventBusWrapper(eventBus)
        handlers = arrayListOf(
                AuthenticationApiHandler(threadExecutor, eventBus, this),
                SocialApiHandler(threadExecutor, eventBus),
                // One thread: a scene reads the bookmark state back right after changing it.
                BookmarksApiHandler(Executors.newSingleThreadExecutor(), eventBus),
                RecommendationApiHandler(threadExecutor, eventBus),
                FacebookLoginHandler(bus,
                    ConstantsNetworkConfiguration.Companion.instance,
                    NoCertificateCheckFetcher.Companion.instance,
                    threadExecutor
                ),
                BravebexAuthHandler(this,
                    threadExecutor,
                    bus,
                    ConstantsNetworkConfiguration.Companion.instance,
                    NoCertificateCheckFetcher.Companion.instance
                ),
                FileInfoHandler(this, threadExecutor, eventBus),
                PulseApiHandler(threadExecutor, eventBus, object : IStringResourceProvider {
                    // Resolves ids through this service's getString each time the handler asks,
                    // not once at construction.
                    override fun getById(id: Int): String = getString(id)
                }),
                RssHandler(newPriorityLimitedCachedThreadPool(), eventBus),
                InboxApiHandler(threadExecutor, NoCertificateCheckFetcher.Companion.instance,
                    ConstantsNetworkConfiguration.Companion.instance),
                ReadabilityHandler(threadExecutor, eventBus),
                FacebookUploadHandler(threadExecutor, eventBus),
                TwitterApiHandler(threadExecutor, eventBus, this),
                ExternalSourcesHandler(threadExecutor, eventBus, this)
        )
    }
}
