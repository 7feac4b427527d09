/*
 * Reads the server clock from the "X-Current-Time" header and converts it to epoch milliseconds.
 * It also works out how far the local clock is from the server's. Both header-based overloads pass
 * the header value to the string overload. A missing header falls back to the local clock, which
 * makes the delta close to zero. A positive delta means the local clock is ahead of the server.
 */
package com.bravebex.social.utils

import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.IHeaderProvider
import com.bravebex.infrastructure.network.getHeaderValue
import java.util.regex.Pattern

object ServerTimeUtils {

    fun getCurrentServerTime(responseWithHeader: IHeaderProvider): Long {
        return getCurrentServerTime(responseWithHeader.getHeaderValue("X-Current-Time"));
    }

    fun getCurrentServerTime(responseWithHeader: FetchResponse): Long {
        return getCurrentServerTime(responseWithHeader.getHeaderValue("X-Current-Time"));
    }

    /**
     * A null value falls back to local time. A non-null value is parsed and can throw
     * IllegalArgumentException, including NumberFormatException from the final conversion.
     */
    fun getCurrentServerTime(timestamp: String?): Long {
        val serverTime: Long
        if (timestamp != null) {
            serverTime = parseServerTime(timestamp)
        } else {
            serverTime = System.currentTimeMillis();
        }
        return serverTime;
    }

    fun getServerTimeDelta(responseWithHeader: IHeaderProvider): Long {
        return System.currentTimeMillis() - getCurrentServerTime(responseWithHeader);
    }

    fun getServerTimeDelta(responseWithHeader: FetchResponse): Long {
        return System.currentTimeMillis() - getCurrentServerTime(responseWithHeader);
    }

    /**
     * Expects "seconds.fraction": "1500000000.5" becomes "1500000000" + "500", which is
     * 1500000000500. "12.34567" becomes "12" + "345", which is 12345.
     */
    private fun parseServerTime(serverTimeStr: String): Long {
        if (!serverTimeStr.contains(".")) {
            throw IllegalArgumentException("String $serverTimeStr does not contain '.'")
        }

        // Quoted because split takes a regex, and a bare "." would match every character.
        val timestampParts = serverTimeStr.split(Regex(Pattern.quote("."))).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (timestampParts.size > 2) {
            throw IllegalArgumentException("String $serverTimeStr must contain only one '.' symbol")
        }
        // seconds with a fractional part; the fraction is padded or cut to three digits of milliseconds
        val timestamp = timestampParts[0] + (timestampParts[1] + "000").substring(0, 3)
        return timestamp.toLong()
    }
}
