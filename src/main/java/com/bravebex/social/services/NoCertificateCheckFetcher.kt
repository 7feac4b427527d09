/*
 * Runs a FetchRequest through Tools.fetchData, first turning the header map into a Bundle, and
 * wraps the result in a FetchResponse. A null result is turned into an IOException, and a null
 * body becomes an empty string.
 */
package com.bravebex.social.services

import android.os.Bundle
import com.bravebex.infrastructure.network.FetchRequest
import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.IFetcher
import `in`.bravebex.social.services.network.Tools
import java.io.IOException

class NoCertificateCheckFetcher : IFetcher {

    override fun fetch(request: FetchRequest): FetchResponse {
        val res = Tools.fetchData(request.url,
                request.body, mapToBundle(request.headers),
                request.verb) ?: throw IOException("Unknown network error occurs when downloading content")
        return FetchResponse(request, res.data ?: "", res.code, res.header)
    }

    /**
     * A null map gives an empty Bundle. Entries whose value is null are skipped.
     */
    private fun mapToBundle(map: Map<String, String>?): Bundle {
        val res: Bundle
        if (map == null) {
            res = Bundle()
        } else {
            res = Bundle()
            map.keys.forEach { key ->
                val v = map[key]
                if (v != null) {
                    res.putString(key, v)
                }
            }
        }
        return res
    }

    companion object {
        /**
         * The setter is private, so only this class can replace the shared instance.
         */
        var instance = NoCertificateCheckFetcher()
            private set
    }
}
