/*
 * Fetches remote configuration subject to a cache expiration and reads typed values by key.
 */
package com.bravebex.infrastructure

interface IRemoteConfigFetcher {
    fun fetch(cacheExpiration: Long, onCompleteListener: (() -> Any?)?)

    fun getRemoteBoolean(key: String): Boolean

    fun getRemoteString(key: String): String

    fun getRemoteLong(key: String): Long
}
