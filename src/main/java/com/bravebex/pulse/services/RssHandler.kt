/*
 * Answers two kinds of RSS request events from the event bus, running each on the priority thread
 * pool at the request's priority and posting the result back on the same bus. A find request scans
 * a page URL for RSS sources and reports them twice: as a FindRssResponse and as an inbox event
 * keyed by the request id. A read request loads one feed, builds a TextSourceModel describing the
 * feed, and maps every feed item to a ResourceModel whose provider is that source. Read failures
 * are split by exception type into temporary and permanent errors.
 */
package com.bravebex.pulse.services

import com.bravebex.common.services.IHostedHandler
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.concurrent.PriorityThreadPoolExecutor
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.infrastructure.services.PriorityAsyncThreadHandler
import com.bravebex.pulse.components.rss.RSSReader
import com.bravebex.pulse.components.rss.RSSReaderException
import com.bravebex.pulse.components.rss.RssUtils
import com.bravebex.pulse.services.data.ResourceModel
import com.bravebex.pulse.services.events.rss.FindRssRequest
import com.bravebex.pulse.services.events.rss.FindRssResponse
import com.bravebex.pulse.services.events.rss.ReadRssRequestEvent
import com.bravebex.pulse.services.events.rss.ReadRssResponseEvent
import com.bravebex.social.services.NoCertificateCheckFetcher
import com.bravebex.social.services.models.sources.SourceModel
import com.bravebex.social.services.models.sources.TextSourceModel
import de.greenrobot.event.EventBus
import java.net.MalformedURLException

class RssHandler(
    threadExecutor: PriorityThreadPoolExecutor,
    private val eventBus: EventBus = EventBus.getDefault()
) : PriorityAsyncThreadHandler(threadExecutor), IHostedHandler {

    /**
     * One RssUtils instance is shared by all tasks of this handler; it finds RSS links, picks item
     * icons and strips images from descriptions.
     */
    private val rssUtils = RssUtils(NoCertificateCheckFetcher())

    override fun requireRegisterSticky(): Boolean {
        return false
    }

    @SuppressWarnings("unused")
    fun onEvent(event: FindRssRequest) {
        // The work runs off the posting thread, so the response events arrive later on the
        // executor's thread.
        executeWithPriority(event.priority, Runnable {
            val rssItems = try {
                rssUtils.findAllRssFromHtml(event.url)
            } catch (e: MalformedURLException) {
                HLog.e(TAG, event.url, e)
                eventBus.post(FindRssResponse(event, IResponseEvent.PERMANENT_ERROR, emptyList()))
                return@Runnable
            }
            eventBus.post(FindRssResponse(event, IResponseEvent.SUCCESS, rssItems))
            // Posted only after a successful search, under the key "found-rss", carrying the page
            // URL together with the found sources.
            eventBus.post(InboxRequestEvent(event.requestId, "found-rss",
                RssContainer(event.url, rssItems)
            ))
        })
    }

    /**
     * Pairs a searched page URL with the RSS sources found on it, as the payload of the inbox
     * event.
     */
    data class RssContainer(val pageUrl: String, val rssList: List<SourceModel>)

    @SuppressWarnings("unused")
    fun onEvent(event: ReadRssRequestEvent) {
        HLog.d(TAG, "ReadRssRequestEvent received")
        executeWithPriority(event.priority, Runnable {
            // A new reader is created for each request, so no reader state is shared between
            // tasks.
            val reader = RSSReader()
            try {
                val feed = reader.load(event.rssUrl)
                // The feed title is passed as both constructor arguments, and missing feed fields
                // become empty strings.
                val source = TextSourceModel(feed.title, feed.title).apply {
                    url = feed.link?.toString().orEmpty()
                    image = feed.icon.orEmpty()
                    rssUrl = event.rssUrl
                    description = feed.description.orEmpty()
                }
                // The item itself is modified: a null or blank description is replaced by the
                // item's content before it is used below.
                val items = feed.items.map { item ->
                    item.description = item.description.takeIf { !it.isNullOrBlank() }
                        ?: item.content
                    // Without a link, the id is built from title, publish time in milliseconds and
                    // description; a missing date adds the text "null", so title "A", no date and
                    // description "B" give "AnullB".
                    val idSource = item.link?.toString()
                        ?: (item.title.orEmpty() + item.pubDate?.time + item.description.orEmpty())
                    ResourceModel(RssUtils.generateNaiveArticleIdByLink(idSource), item.title.orEmpty(), ResourceModel.TYPE_WEB_ARTICLE).apply {
                        url = item.link?.toString().orEmpty()
                        icon = rssUtils.getIconFromRssItem(item)
                        provider = source
                        // cutImagesFromDescription returns a pair, and only its first part becomes
                        // the stored description.
                        description = rssUtils.cutImagesFromDescription(item.description.orEmpty()).first
                        // An item with no publish date gets creation date 0.
                        creationDate = item.pubDate?.time ?: 0L
                        contentAuthor = item.author.orEmpty()
                        metaTags = listOf("text")
                        // Null entries in the item's category list are dropped.
                        categories.addAll(item.categories.filterNotNull())
                    }
                }
                HLog.d(TAG, "send ReadRssResponseEvent requestId=${event.requestId} status SUCCESS")
                eventBus.post(ReadRssResponseEvent(event, IResponseEvent.SUCCESS, items, source))
            } catch (rssRE: RSSReaderException) {
                HLog.d(TAG, "send ReadRssResponseEvent requestId=${event.requestId} status TEMPORARY_ERROR")
                HLog.e(TAG, event.rssUrl, rssRE)
                eventBus.post(ReadRssResponseEvent(event, IResponseEvent.TEMPORARY_ERROR).apply {
                    exception = rssRE
                })
            } catch (e: Exception) {
                HLog.d(TAG, "send ReadRssResponseEvent requestId=${event.requestId} status PERMANENT_ERROR")
                HLog.e(TAG, event.rssUrl, e)
                eventBus.post(ReadRssResponseEvent(event, IResponseEvent.PERMANENT_ERROR).apply {
                    exception = e
                })
            }
        })
    }

    companion object {
        /**
         * Log tag shared by all log calls of this handler.
         */
        val TAG: String = RssHandler::class.java.simpleName
    }
}
