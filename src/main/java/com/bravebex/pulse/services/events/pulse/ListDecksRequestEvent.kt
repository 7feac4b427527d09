/*
 * Requests a deck listing with a request identity, collection parameters and a query string.
 */
package com.bravebex.pulse.services.events.pulse

import `in`.bravebex.social.services.network.ApiCollectionParameters

class ListDecksRequestEvent(
    val requestIdentity: Int,
    val collectionParameters: ApiCollectionParameters,
    val query: String
)
