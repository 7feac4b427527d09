/*
 * Handles external-source request events from the EventBus on a background executor and posts
 * exactly one response event for each request. Add and list requests work directly on a repository
 * stored in the "ExternalSourcesConfiguration" shared preferences. List-videos, search and
 * get-video requests first look up the source by id, then pass it to a commands executor that runs
 * the source's script through a JavaScript-based engine. Script failures become a distinct status
 * with an ExternalSourceError attached. Unknown ids and any other exception become
 * PERMANENT_ERROR.
 */
package com.bravebex.remote.external.services

import android.content.Context

import com.bravebex.common.services.IHostedHandler
import com.bravebex.dynamicengine.DownloadCommandHandler
import com.bravebex.dynamicengine.DynamicScriptEngine2
import com.bravebex.dynamicengine.JavascriptEvaluator
import com.bravebex.infrastructure.EmptyLogger
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.infrastructure.services.AsyncThreadHandler
import com.bravebex.infrastructure.storage.SharedPrefStorage
import com.bravebex.remote.external.ExternalSourceCommandsExecutor
import com.bravebex.remote.external.ExternalSourceHandlingException
import com.bravebex.remote.external.ExternalSourcesRepository
import com.bravebex.remote.external.IExternalSourceCommandsExecutor
import com.bravebex.social.services.NoCertificateCheckFetcher

import de.greenrobot.event.EventBus

import java.util.concurrent.ExecutorService

class ExternalSourcesHandler(executor: ExecutorService, private val eventBus: EventBus, appContext: Context) : AsyncThreadHandler(executor), IHostedHandler {
    private val repository: ExternalSourcesRepository
    private val scriptEngine: DynamicScriptEngine2
    private val commandsExecutor: IExternalSourceCommandsExecutor

    /**
     * Builds a fixed chain: the repository sits on shared preferences, the script engine gets one
     * download command handler and a JavaScript evaluator, and the commands executor wraps that
     * engine.
     */
    init {
        repository = ExternalSourcesRepository(SharedPrefStorage(appContext, "ExternalSourcesConfiguration"))
        val fetcher = NoCertificateCheckFetcher()
        scriptEngine = DynamicScriptEngine2(listOf(DownloadCommandHandler(fetcher)), JavascriptEvaluator())
        commandsExecutor = ExternalSourceCommandsExecutor(scriptEngine, EmptyLogger())
    }

    fun onEvent(event: AddExternalSourceRequestEvent) {
        executeOnThread(Runnable {
            try {
                // This is a check-then-write on the repository. For example, if id "abc" is
                // already stored and replaceExists is false, the request gets status 1000 and
                // nothing is written; with replaceExists true the stored source is overwritten and
                // SUCCESS is posted.
                if (repository.getById(event.source.id) != null && !event.replaceExists) {
                    eventBus.post(AddExternalSourceResponseEvent(event, AddExternalSourceResponseEvent.SOURCE_ALREADY_EXISTS))
                    // This returns only from the Runnable, so the SUCCESS post below is skipped
                    // for this request.
                    return@Runnable
                }

                repository.setSource(event.source)
                eventBus.post(AddExternalSourceResponseEvent(event, IResponseEvent.SUCCESS))
            } catch (e: Exception) {
                eventBus.post(AddExternalSourceResponseEvent(event, IResponseEvent.PERMANENT_ERROR))
            }
        })
    }

    /**
     * The failure response carries no source list, only the status.
     */
    fun onEvent(event: ListExternalSourcesRequestEvent) {
        executeOnThread(Runnable {
            try {
                eventBus.post(ListExternalSourcesResponseEvent(event, IResponseEvent.SUCCESS, repository.getAll()))
            } catch (e: Exception) {
                eventBus.post(ListExternalSourcesResponseEvent(event, IResponseEvent.PERMANENT_ERROR))
            }
        })
    }

    fun onEvent(event: ListVideosFromExternalSourceRequestEvent) {
        executeOnThread(Runnable {
            // The response is built as the value of the try expression, so a single post at the
            // end covers the success, missing-source and both failure paths.
            val response = try {
                val source = repository.getById(event.externalSourceId)
                // An unknown source id yields PERMANENT_ERROR, which is the same status as an
                // unexpected exception, so the requester cannot tell the two apart.
                if (source != null) { ListVideosFromExternalSourceResponseEvent(event, IResponseEvent.SUCCESS, commandsExecutor.listAll(source, event.pager)) } else { ListVideosFromExternalSourceResponseEvent(event, IResponseEvent.PERMANENT_ERROR) }
            } catch (e: ExternalSourceHandlingException) {
                // Keeps the script's location and details; when the exception has no message, the
                // literal "ExternalSourceHandlingException" is used instead.
                ListVideosFromExternalSourceResponseEvent(event, IExternalSourceResponseEvent.EXCEPTION_IN_EXTRENAL_SOURCE_SCRIPT, null, ExternalSourceError(e.message
                    ?: "ExternalSourceHandlingException", e.location, e.details))
            } catch (e: Exception) {
                ListVideosFromExternalSourceResponseEvent(event, IResponseEvent.PERMANENT_ERROR)
            }
            eventBus.post(response)
        })
    }

    /**
     * This follows the same pattern as listing, but passes the query along with the pager to the
     * commands executor.
     */
    fun onEvent(event: SearchVideosFromExternalSourceRequestEvent) {
        executeOnThread(Runnable {
            val response = try {
                val source = repository.getById(event.externalSourceId)
                if (source != null) { SearchVideosFromExternalSourceResponseEvent(event, IResponseEvent.SUCCESS, commandsExecutor.searchByQuery(source, event.query, event.pager)) } else { SearchVideosFromExternalSourceResponseEvent(event, IResponseEvent.PERMANENT_ERROR) }
            } catch (e: ExternalSourceHandlingException) {
                SearchVideosFromExternalSourceResponseEvent(event, IExternalSourceResponseEvent.EXCEPTION_IN_EXTRENAL_SOURCE_SCRIPT, null, ExternalSourceError(e.message
                    ?: "ExternalSourceHandlingException", e.location, e.details))
            } catch (e: Exception) {
                SearchVideosFromExternalSourceResponseEvent(event, IResponseEvent.PERMANENT_ERROR)
            }
            eventBus.post(response)
        })
    }

    fun onEvent(event: GetVideoFromExternalSourceRequestEvent) {
        executeOnThread(Runnable {
            val response = try {
                val source = repository.getById(event.externalSourceId)
                // The success payload holds the stream URLs that the source script resolves for
                // videoId.
                if (source != null) { GetVideoFromExternalSourceResponseEvent(event, IResponseEvent.SUCCESS, commandsExecutor.getVideoStreamsUrlById(source, event.videoId)) } else { GetVideoFromExternalSourceResponseEvent(event, IResponseEvent.PERMANENT_ERROR) }
            } catch (e: ExternalSourceHandlingException) {
                GetVideoFromExternalSourceResponseEvent(event, IExternalSourceResponseEvent.EXCEPTION_IN_EXTRENAL_SOURCE_SCRIPT, null, ExternalSourceError(e.message
                    ?: "ExternalSourceHandlingException", e.location, e.details))
            } catch (e: Exception) {
                GetVideoFromExternalSourceResponseEvent(event, IResponseEvent.PERMANENT_ERROR)
            }
            eventBus.post(response)
        })
    }

    /**
     * Tells the host that this handler needs no sticky registration on the bus.
     */
    override fun requireRegisterSticky() = false
}
