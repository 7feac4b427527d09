/*
 * Looks up a header value by key, with null when no value is available.
 */
package com.bravebex.infrastructure.network

interface IHeaderProvider {
    fun getHeaderValue(key: String) : String?
}
