/*
 * Runs one FetchRequest and hands back its FetchResponse directly from the call.
 */
package com.bravebex.infrastructure.network

interface IFetcher {
    fun fetch(request: FetchRequest): FetchResponse
}
