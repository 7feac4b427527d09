/*
 * Reports the result of a deck list request. The request id and status go to SocialBaseEvent with
 * no bundle, and the ApiCollectionParameters are returned alongside.
 */
package com.bravebex.social.services.events

import com.bravebex.social.services.models.DeckModel

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.services.network.ApiCollectionParameters

/**
 * With only the first three arguments, decks is empty and total is 0.
 */
class SocialDecksResultEvent @JvmOverloads constructor(requestId: Int,
                                                       status: Int,
                                                       val requestParams: ApiCollectionParameters,
                                                       val decks: List<DeckModel> = emptyList(),
                                                       val total: Int = 0) : SocialBaseEvent(requestId, status, null)
