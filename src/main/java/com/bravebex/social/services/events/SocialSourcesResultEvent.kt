/*
 * Reports the result of a source list request. The request id and status go to SocialBaseEvent
 * with no bundle, and the ApiCollectionParameters are returned alongside.
 */
package com.bravebex.social.services.events

import com.bravebex.social.services.models.sources.SourceModel

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.services.network.ApiCollectionParameters

class SocialSourcesResultEvent @JvmOverloads constructor(requestId: Int,
                                                         status: Int,
                                                         val requestParams: ApiCollectionParameters,
                                                         val sources: List<SourceModel> = emptyList(),
                                                         val total: Int = 0) : SocialBaseEvent(requestId, status, null)
