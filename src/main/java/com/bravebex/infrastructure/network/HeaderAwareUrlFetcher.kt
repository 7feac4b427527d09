/*
 * Sends GET and POST calls over HttpURLConnection and returns the status, headers and body text as
 * a FetchResponse. fetch dispatches on the upper-cased verb. Both paths copy the request headers
 * onto a new connection, and POST sends its optional body through writeBody from
 * GeneralFetcher.kt. readResult then collects the status, body and headers before disconnecting.
 * Unlike GeneralFetcher, getText decodes with the platform default charset and joins lines with no
 * separators, so a body of "a\nb" comes back as "ab".
 */
package com.bravebex.infrastructure.network

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HeaderAwareUrlFetcher : IFetcher {
    override fun fetch(request: FetchRequest): FetchResponse {
        // Any verb other than GET or POST makes fetch throw IllegalArgumentException.
        return if (request.verb.toUpperCase() == "GET") {
            execGet(request)
        } else if (request.verb.toUpperCase() == "POST") {
            execPost(request)
        } else {
            throw IllegalArgumentException("Only GET and POST requests are supported now")
        }
    }

    @Throws(IOException::class)
    private fun execPost(request: FetchRequest): FetchResponse {
        val url = URL(request.url)
        // A URL whose scheme does not yield an HttpURLConnection makes this cast throw
        // ClassCastException.
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doInput = true
        // doOutput must be set before writeBody asks for the output stream, or HttpURLConnection
        // refuses it.
        conn.doOutput = true
        conn.useCaches = false
        request.headers?.entries?.forEach {
            conn.setRequestProperty(it.key, it.value)
        }

        // With a null body no output stream is opened, and the call is made when readResult reads
        // the status.
        request.body?.let { writeBody(conn, it) }
        return readResult(conn, request)
    }

    @Throws(IOException::class)
    private fun execGet(request: FetchRequest): FetchResponse {
        val url = URL(request.url)
        // No request method is set, so HttpURLConnection's default of GET is used.
        val conn = url.openConnection() as HttpURLConnection
        request.headers?.entries?.forEach {
            conn.setRequestProperty(it.key, it.value)
        }

        return readResult(conn, request)
    }

    @Throws(IOException::class)
    private fun readResult(conn: HttpURLConnection, request: FetchRequest): FetchResponse {
        try {
            // For 4xx and 5xx replies, the body is read from conn.errorStream instead of
            // conn.inputStream.
            val statusCode = conn.responseCode
            val text = getText(conn)
            val map: MutableMap<String, List<String>> = HashMap()
            conn.headerFields.keys.forEach {
                conn.headerFields[it]?.toList()?.let { value ->
                    map[it] = value
                }
            }

            return FetchResponse(request, text, statusCode, map)
        } finally {
            // Disconnecting in finally releases the connection even if reading fails partway.
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun getText(conn: HttpURLConnection): String {
        val responseTextBuilder = StringBuilder()
        var inputStream: InputStream? = null
        try {
            // A null errorStream on a status of 400 or above gives an empty body rather than an
            // exception.
            val source: InputStream? = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            inputStream = BufferedInputStream(source ?: return "")
            // No charset is passed, so bytes are decoded with the platform default charset
            // whatever the Content-Type header says.
            InputStreamReader(inputStream).use { inputStreamReader -> BufferedReader(inputStreamReader).use { reader ->
                while (true) {
                    val inputStr = reader.readLine()
                    if (inputStr != null) {
                        // Lines are joined without separators, so "a\r\nb" yields "ab".
                        responseTextBuilder.append(inputStr)
                    } else {
                        break
                    }
                }
            } }
        } finally {
            inputStream?.close()
        }

        return responseTextBuilder.toString()
    }
}
