/*
 * Turns event-bus requests for sources, decks and the user's deck list into REST calls, and
 * answers each one with result events on the same bus. Each onEvent overload hands its work to
 * executeOnThread. The worker method then builds a request with ApiRequestBuilder against
 * Constants.rootUrl, runs it, parses the body and posts a result carrying the incoming
 * requestIdentity, so listeners can pair replies with requests. Most workers post a loading event
 * before the call and a loaded or failed event after it, and they catch and log exceptions rather
 * than throw them. Adding a source, and adding, editing or removing a deck, refuse to run without
 * a token, while most other calls attach the token only when one is set.
 */
package com.bravebex.pulse.services

import android.text.TextUtils

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.infrastructure.network.getHeaderValue
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.infrastructure.network.successWithResponseStatus
import com.bravebex.pulse.services.data.ResourceModel
import com.bravebex.pulse.services.events.pulse.AddDeckRequestEvent
import com.bravebex.pulse.services.events.pulse.AddSourceRequestEvent
import com.bravebex.pulse.services.events.pulse.EditDeckRequestEvent
import com.bravebex.pulse.services.events.pulse.BravebexSourceLoadingRequestEvent
import com.bravebex.pulse.services.events.pulse.BravebexSourceLoadingResponseEvent
import com.bravebex.pulse.services.events.pulse.ListDecksRequestEvent
import com.bravebex.pulse.services.events.pulse.ListSourcesRequestEvent
import com.bravebex.pulse.services.events.pulse.MyDecksRequestEvent
import com.bravebex.pulse.services.events.pulse.RemoveDeckRequestEvent
import com.bravebex.pulse.services.events.pulse.SendUserCategoryPreferencesRequestEvent
import com.bravebex.pulse.services.events.pulse.SendUserCategoryPreferencesResponseEvent
import com.bravebex.pulse.services.events.pulse.UpdateDecksListRequestEvent
import com.bravebex.social.services.events.SocialAddDeckResultEvent
import com.bravebex.social.services.events.SocialAddSourceResultEvent
import com.bravebex.social.services.events.SocialDecksResultEvent
import com.bravebex.social.services.events.SocialEditDeckResultEvent
import com.bravebex.social.services.events.SocialRemoveDeckResultEvent
import com.bravebex.social.services.events.SocialSourcesResultEvent
import com.bravebex.social.services.events.SocialUpdateUserDecksResultEvent
import com.bravebex.social.services.events.SocialUserDecksResultEvent
import com.bravebex.social.services.models.sources.SourceModel
import com.bravebex.social.services.parsers.PulseParser
import com.bravebex.social.services.parsers.ResourceModelParser
import com.bravebex.social.services.parsers.SourceModelParser
import com.bravebex.social.services.subhandlers.IAuthDataProvider
import com.bravebex.social.services.subhandlers.IStringResourceProvider
import com.bravebex.social.services.subhandlers.SocialSubhandler
import com.bravebex.social.utils.ServerTimeUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import de.greenrobot.event.EventBus

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.model.UserDeckModel
import `in`.bravebex.social.services.AuthorizedApiBaseHandler
import `in`.bravebex.social.services.network.ApiRequestBuilder

import java.util.Locale
import java.util.concurrent.ExecutorService

import org.json.JSONArray
import org.json.JSONObject

/**
 * threadExecutor only goes to the base class, and resourceProvider only goes to the parser.
 * eventBus carries every result this handler produces. Under the greenrobot convention, the
 * onEvent methods receive requests only while the instance is registered as a subscriber.
 */
class PulseApiHandler(threadExecutor: ExecutorService,
                      private val eventBus: EventBus,
                      resourceProvider: IStringResourceProvider) : AuthorizedApiBaseHandler(threadExecutor) {

    /**
     * The provider reads token and profile on each call rather than copying them, so the parser
     * always sees the handler's current login state.
     */
    private val pulseParser = PulseParser(object : IAuthDataProvider {
        // The qualifier makes the name resolve to the handler's token, so it cannot bind to a
        // member of the anonymous object itself.
        override fun getToken(): String = this@PulseApiHandler.token
        override fun getProfile(): ProfileItem? = profile
    }, resourceProvider)

    /**
     * Every onEvent overload returns at once. The HTTP work runs inside executeOnThread, so
     * results come back later as separate bus events, never as return values.
     */
    fun onEvent(event: ListSourcesRequestEvent) {
        executeOnThread { requestSources(event) }
    }

    fun onEvent(event: AddSourceRequestEvent) {
        executeOnThread { requestAddSource(event) }
    }

    fun onEvent(event: AddDeckRequestEvent) {
        executeOnThread { requestAddDeck(event) }
    }

    fun onEvent(event: RemoveDeckRequestEvent) {
        executeOnThread { requestRemoveDeck(event) }
    }

    fun onEvent(event: EditDeckRequestEvent) {
        executeOnThread { requestEditDeck(event) }
    }

    fun onEvent(event: ListDecksRequestEvent) {
        executeOnThread { requestDecks(event) }
    }

    fun onEvent(event: UpdateDecksListRequestEvent) {
        executeOnThread { requestUpdateUserDecks(event) }
    }

    fun onEvent(event: MyDecksRequestEvent) {
        executeOnThread { requestUserDecks(event) }
    }


    fun onEvent(event: BravebexSourceLoadingRequestEvent) {
        executeOnThread { loadBravebexSource(event) }
    }

    /**
     * The reply to this request carries the request event itself rather than only a
     * requestIdentity.
     */
    fun onEvent(event: SendUserCategoryPreferencesRequestEvent) {
        executeOnThread { sendUserCategoryPreferences(event) }
    }

    /**
     * Public, paged search over sources. It works without a login, posts loading, then posts
     * exactly one loaded or failed event from the finally block.
     */
    private fun requestSources(event: ListSourcesRequestEvent) {
        val requestIdentity = event.requestIdentity
        // The collection parameters are echoed in both events so a listener can tell which page or
        // query the result belongs to.
        eventBus.post(SocialSourcesResultEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING, event.collectionParameters))

        var items: List<SourceModel>? = null
        var total = 0
        try {
            var builder = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("sources")
                    .withCollectionParameters(event.collectionParameters)
                    .withOptionalParameter("q", event.query)
                    .verb("GET")
            // Reads stay anonymous when no token is set; the token is added only if non-empty.
            if (!TextUtils.isEmpty(token)) {
                builder = builder.withUserToken(token)
            }

            val result = builder.execute()

            if (result.successWithContent()) {
                if (HLog.isAvailable()) {
                    HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestSources: %d %s %s",
                            result.responseStatus, builder.url, result.responseText))
                }

                // The total is read before the body is parsed. A header of "57" gives total 57,
                // and a missing header gives 0. A non-numeric header throws here, leaving items
                // null and the result failed.
                total = result.getHeaderValue("X-Total-Count")?.toInt() ?: 0
                // JSONArray throws if the body is not a JSON array, which is caught below and
                // reported as failed.
                items = SourceModelParser.parseSources(JSONArray(result.responseText))
            }
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestSources: ", ex)
        } finally {
            // Status follows only whether items were set. If parsing throws after the header was
            // read, the event is failed with an empty list but still carries the header's total.
            val resultEvent = SocialSourcesResultEvent(requestIdentity,
                    if (items != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                    event.collectionParameters,
                    items ?: emptyList(),
                    total)
            eventBus.post(resultEvent)
        }
    }

    /**
     * Creates a source for the logged-in user. With no token it posts not-authorized and stops
     * without a loading event or network call.
     */
    private fun requestAddSource(event: AddSourceRequestEvent) {
        if (TextUtils.isEmpty(token)) {
            eventBus.post(SocialAddSourceResultEvent(event.requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED))
            return
        } else {
            eventBus.post(SocialAddSourceResultEvent(event.requestIdentity, SocialBaseEvent.STATUS_LOADING))
        }
        var resultSource: SourceModel? = null
        val initialSource = event.source
        try {
            val builder = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .withUserToken(token)
                    .forResource("sources")
                    .withJsonBody(initialSource.toJson())
                    .verb("POST")

            val result = builder.execute()

            // Unlike the other workers, this one logs the response for any status, not only on
            // success.
            if (HLog.isAvailable()) {
                HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestAddSource: %d %s %s",
                        result.responseStatus, builder.url, result.responseText))
            }

            // A body that is not a JSON object throws here, and the call is reported as failed.
            var sourceJson = JSONObject(result.responseText)
            // A success response holds the source at top level, and any other response is read
            // under payload.source. If payload is absent, optJSONObject returns null and the
            // chained call throws, which ends as failed. A non-success reply that does carry
            // payload.source still ends as loaded, because status depends only on the parsed
            // source.
            sourceJson = if (result.successWithResponseStatus()) {
                sourceJson.optJSONObject("source")
            } else {
                sourceJson.optJSONObject("payload").optJSONObject("source")
            }

            resultSource = SourceModelParser.parseSource(sourceJson)
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestSources: ", ex)
        }
        // The status is decided solely by whether parseSource produced a model; the third argument
        // is always null here.
        val result = SocialAddSourceResultEvent(event.requestIdentity,
                if (resultSource != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                null, resultSource)
        eventBus.post(result)
    }

    /**
     * Creates a deck. It needs a token and, like requestAddSource, posts not-authorized without a
     * loading event when there is none.
     */
    private fun requestAddDeck(event: AddDeckRequestEvent) {
        val requestIdentity = event.requestIdentity
        if (TextUtils.isEmpty(token)) {
            eventBus.post(SocialAddDeckResultEvent(requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED))
            return
        } else {
            eventBus.post(SocialAddDeckResultEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))
        }

        var resultDeck: UserDeckModel? = null

        val initialDeck = event.deck
        try {
            val builder = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .withUserToken(token)
                    .forResource("decks")
                    .withJsonBody(initialDeck.toDeckJson())
                    .verb("POST")

            val result = builder.execute()

            if (result.successWithContent()) {
                if (HLog.isAvailable()) {
                    HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestAddDeck: %d %s %s",
                            result.responseStatus, builder.url, result.responseText))
                }

                // A success body without a "deck" object leaves resultDeck null, so the call is
                // reported as failed rather than throwing.
                val json = JSONObject(result.responseText).optJSONObject("deck")
                if (json != null) {
                    // The parser receives the deck that was sent as well as the server's reply, so
                    // the result is built from both.
                    resultDeck = pulseParser.parseCreatedDeck(json, initialDeck)
                }
            }
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestAddDeck: ", ex)
        }
        val result = SocialAddDeckResultEvent(requestIdentity,
                if (resultDeck != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                null, resultDeck)
        eventBus.post(result)
    }

    /**
     * Deletes a deck by id. Every event it posts, including not-authorized, carries deckId so
     * listeners can match the outcome to the deck.
     */
    private fun requestRemoveDeck(event: RemoveDeckRequestEvent) {
        val deckId = event.deckId
        val requestIdentity = event.requestIdentity

        if (TextUtils.isEmpty(token)) {
            eventBus.post(SocialRemoveDeckResultEvent(requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED, deckId))
            return
        } else {
            eventBus.post(SocialRemoveDeckResultEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING, deckId))
        }

        var success = false

        try {
            val builder = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .withUserToken(token)
                    .forResource("decks")
                    .forResource(deckId)
                    .verb("DELETE")

            val result = builder.execute()

            if (HLog.isAvailable()) {
                HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestRemoveDeck: %d %s %s",
                        result.responseStatus, builder.url, result.responseText))
            }

            // Only status 204 counts as success. A 200, even with a body, is reported as failed,
            // and the body is logged but never parsed.
            success = result.responseStatus == 204
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestRemoveDeck: ", ex)
        }
        eventBus.post(SocialRemoveDeckResultEvent(requestIdentity,
                if (success) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                deckId))
    }

    /**
     * Replaces a deck with PUT at decks/<id>, using the id of the deck in the event. It follows
     * the same token, loading and result rules as requestAddDeck.
     */
    private fun requestEditDeck(event: EditDeckRequestEvent) {
        val requestIdentity = event.requestIdentity
        if (TextUtils.isEmpty(token)) {
            eventBus.post(SocialEditDeckResultEvent(requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED))
            return
        } else {
            eventBus.post(SocialEditDeckResultEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))
        }

        var editedDeck: UserDeckModel? = null

        val initialDeck = event.deck
        try {
            val builder = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .withUserToken(token)
                    .forResource("decks")
                    .forResource(initialDeck.id)
                    .withJsonBody(initialDeck.toDeckJson(true))
                    .verb("PUT")

            val result = builder.execute()

            if (result.successWithContent()) {

                if (HLog.isAvailable()) {
                    HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestEditDeck: %d %s %s",
                            result.responseStatus, builder.url, result.responseText))
                }

                // As in requestAddDeck, a reply missing "deck" yields a failed result without an
                // exception.
                val json = JSONObject(result.responseText).optJSONObject("deck")
                if (json != null) {
                    editedDeck = pulseParser.parseCreatedDeck(json, initialDeck)
                }

            }
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestEditDeck: ", ex)
        }
        val result = SocialEditDeckResultEvent(requestIdentity,
                if (editedDeck != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                null, editedDeck)
        eventBus.post(result)
    }

    /**
     * Public, paged search over decks, shaped exactly like requestSources but parsed by
     * pulseParser.
     */
    private fun requestDecks(event: ListDecksRequestEvent) {
        val requestIdentity = event.requestIdentity
        eventBus.post(SocialDecksResultEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING, event.collectionParameters))

        var items: List<com.bravebex.social.services.models.DeckModel>? = null
        var total = 0
        try {
            var builder = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("decks")
                    .withCollectionParameters(event.collectionParameters)
                    .withOptionalParameter("q", event.query)
                    .verb("GET")
            if (!TextUtils.isEmpty(token)) {
                builder = builder.withUserToken(token)
            }

            val result = builder.execute()

            if (result.successWithContent()) {
                if (HLog.isAvailable()) {
                    HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestSources: %d %s %s",
                            result.responseStatus, builder.url, result.responseText))
                }

                // As in requestSources, a missing header gives 0. A non-numeric header throws and
                // the request ends in state 2.
                total = result.getHeaderValue("X-Total-Count")?.toInt() ?: 0
                // parseDecks goes through pulseParser, which can consult the current token and
                // profile through the provider above.
                items = pulseParser.parseDecks(JSONArray(result.responseText))
            }
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestSources: ", ex)
        } finally {
            // The finally block guarantees the single closing event whether parsing succeeded,
            // failed or threw.
            val resultEvent = SocialDecksResultEvent(requestIdentity,
                    if (items != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                    event.collectionParameters,
                    items ?: emptyList(),
                    total)
            eventBus.post(resultEvent)
        }
    }

    /**
     * Sends the whole change to the user's deck list as one POST. Decks to keep and decks to drop
     * share a single array, told apart by a boolean delete field.
     */
    private fun requestUpdateUserDecks(event: UpdateDecksListRequestEvent) {
        val requestIdentity = event.requestIdentity
        eventBus.post(SocialUpdateUserDecksResultEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))

        var success = false
        val decks = JsonArray()

        // Kept decks are added first with delete false, then removals with delete true. Two kept
        // decks and one removed give an array of three with flags false, false, true.
        event.decks.forEach {
            val jsonDeck = it.toUserDeckJson()
            jsonDeck.addProperty("delete", false)
            decks.add(jsonDeck)
        }

        event.decksToRemove.forEach {
            val jsonDeck = it.toUserDeckJson()
            jsonDeck.addProperty("delete", true)
            decks.add(jsonDeck)
        }

        try {
            var builder = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource("users")
                    .forResource("me")
                    .forResource("decks")
                    .withJsonBody(decks)
                    .verb("POST")
            // The token is optional here, so there is no not-authorized path; the server's reply
            // decides the outcome.
            if (!TextUtils.isEmpty(token)) {
                builder = builder.withUserToken(token)
            }

            val result = builder.execute()

            if (result.successWithContent()) {
                if (HLog.isAvailable()) {
                    HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestUserDecks: %d %s %s",
                            result.responseStatus, builder.url, result.responseText))
                }

                // Success needs both the HTTP check above and a true "success" field in the body;
                // either one alone is not enough.
                success = parseSuccessfulResponse(result.responseText)

            }
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestSources: ", ex)
        }
        eventBus.post(SocialUpdateUserDecksResultEvent(requestIdentity,
                if (success) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED))
    }

    /**
     * A missing "success" key gives false. Text that is not a JSON object throws instead, and that
     * is caught by the caller and reported as failed.
     */
    private fun parseSuccessfulResponse(json: String): Boolean = JSONObject(json).optBoolean("success", false)

    /**
     * Loads the logged-in user's own decks. There is no finally block, so the closing event is
     * posted after the try/catch, and a failure passes items as null rather than an empty list.
     */
    private fun requestUserDecks(event: MyDecksRequestEvent) {
        val requestIdentity = event.requestIdentity
        // The loading event carries no collection parameters, since this call takes none.
        eventBus.post(SocialUserDecksResultEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))

        var items: ArrayList<UserDeckModel>? = null
        var total = 0
        try {
            var builder = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("users")
                    .forResource("me")
                    .forResource("decks")
                    .verb("GET")
            if (!TextUtils.isEmpty(token)) {
                builder = builder.withUserToken(token)
            }

            val result = builder.execute()

            if (result.successWithContent()) {
                if (HLog.isAvailable()) {
                    HLog.d(SocialSubhandler.TAG, String.format(Locale.ENGLISH, "requestUserDecks: %d %s %s",
                            result.responseStatus, builder.url, result.responseText))
                }

                // As in requestDecks, a missing header gives 0.
                total = result.getHeaderValue("X-Total-Count")?.toInt() ?: 0
                items = pulseParser.parseUserDecks(JSONArray(result.responseText))
            }
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in requestSources: ", ex)
        }
        // The third argument is always null, and items is null whenever the request or parsing
        // failed.
        eventBus.post(SocialUserDecksResultEvent(requestIdentity,
                if (items != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                null,
                items,
                total))
    }

    /**
     * Fetches a source's content from an endpoint described by the source itself. Status is passed
     * as a plain number: 0 before the request, then 1 or 2.
     */
    private fun loadBravebexSource(event: BravebexSourceLoadingRequestEvent) {
        // A single local copy of the token is used for the whole call, even if the handler's value
        // changes meanwhile.
        val token = this.token

        var items: List<ResourceModel>? = null
        // Total starts at -1 and stays there when the header is missing or no request is made.
        var total = -1

        eventBus.post(BravebexSourceLoadingResponseEvent(event.requestIdentity,
                0,
                emptyList(),
                total,
                event.source))

        // If the source has no contentRequest, nothing is fetched and the final event goes out
        // straight away with status 2, an empty list and total -1.
        event.source.contentRequest?.let { request ->
            try {
                // Path segments come from the endpoint: "/feeds//top/" splits into "", "feeds",
                // "", "top", "", and the filter keeps only feeds and top.
                val builder = ApiRequestBuilder.create(Constants.rootUrl)
                        .withUserToken(token)
                        .verb("GET")
                // One path segment each, so the "/" between them is not encoded.
                request.endpoint.split("/").filter { it.isNotEmpty() }.forEach { builder.forResource(it) }

                // Plain parameters are added as given, while each composite key is turned into one
                // string by the request object itself.
                request.plainQueryParams.forEach { builder.withOptionalParameter(it.key, it.value) }
                request.compositeQueryParams.keys.forEach {
                    builder.withOptionalParameter(it, request.getStringifiedCompositeValue(it))
                }

                val result = builder.execute()

                // The header is read before the success check, so a failed response can still
                // report a total. A non-numeric header throws, which skips parsing and ends with
                // status 2.
                total = result.getHeaderValue("X-Total-Count")?.toInt() ?: -1

                if (result.successWithContent()) {
                    // The parser is given the server time delta taken from the response, alongside
                    // the body.
                    items = ResourceModelParser.parseResourceList(result.responseText,
                            ServerTimeUtils.getServerTimeDelta(result))
                }
            } catch (ex: Exception) {
                // This worker logs under the class's own TAG, while the others use
                // SocialSubhandler.TAG.
                HLog.e(TAG, ex)
            }
        }

        // Status 1 means items were parsed, and 2 covers everything else, including a missing
        // contentRequest.
        eventBus.post(BravebexSourceLoadingResponseEvent(event.requestIdentity,
                if (items != null) 1 else 2,
                items ?: emptyList(),
                total,
                event.source))
    }

    /**
     * Sends the chosen categories once, with no loading event. The single reply is posted from
     * finally, so it goes out even when building or sending the request throws.
     */
    private fun sendUserCategoryPreferences(event: SendUserCategoryPreferencesRequestEvent) {
        var success = false
        try {
            // The array is presized to the number of categories, and the body sent is
            // {"categories": [...]}.
            val categoriesJson = JsonArray(event.categories.size)
            event.categories.forEach { categoriesJson.add(it) }
            val jsonData = JsonObject()
            jsonData.add("categories", categoriesJson)

            var builder = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource("users")
                    .forResource("me")
                    .forResource("onboarding_decks")
                    .verb("POST")
                    .withJsonBody(jsonData)
            val token = this.token
            if (!TextUtils.isEmpty(token)) {
                builder = builder.withUserToken(token)
            }

            val response = builder.execute()
            // Success depends on the response status alone; the response body is never read.
            success = response.successWithResponseStatus()
        } catch (ex: Exception) {
            HLog.e(SocialSubhandler.TAG, "Error in sending preferred categories: ", ex)
        } finally {
            // Only two outcomes exist: any exception or unsuccessful status is reported as
            // PERMANENT_ERROR, with no separate retryable case.
            eventBus.post(SendUserCategoryPreferencesResponseEvent(
                    event,
                    if (success) {
                        IResponseEvent.SUCCESS
                    } else {
                        IResponseEvent.PERMANENT_ERROR
                    }))
        }
    }

    companion object {
        /**
         * The tag is the class's simple name, and loadBravebexSource is the only method that uses
         * it.
         */
        private val TAG = PulseApiHandler::class.java.simpleName
    }
}
