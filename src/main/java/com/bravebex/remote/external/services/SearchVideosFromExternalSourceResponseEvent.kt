/*
 * Pairs an external video search request with its status code and, optionally, the videos found or
 * the error details.
 */
package com.bravebex.remote.external.services

import com.bravebex.remote.external.ExternalVideoDescriptionItem

/**
 * Videos and error details both default to null, so a response can carry neither.
 */
data class SearchVideosFromExternalSourceResponseEvent(
	override val request: SearchVideosFromExternalSourceRequestEvent,
	override val status: Int,
	val videos: List<ExternalVideoDescriptionItem>? = null,
	override val exceptionDetails: ExternalSourceError? = null
) : IExternalSourceResponseEvent<SearchVideosFromExternalSourceRequestEvent>
