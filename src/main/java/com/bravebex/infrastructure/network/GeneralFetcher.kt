/*
 * Sends GET and POST calls over HttpURLConnection and packs the status, body text and headers into
 * a FetchResponse. fetch picks execGet or execPost by the upper-cased verb. Both copy the request
 * headers onto a new connection, and POST first writes the optional body through writeBody. Both
 * then end in readResult, which reads the status, then the body via getText, then the headers, and
 * disconnects in a finally block. getText takes the charset from the Content-Type header and ends
 * every line with a line separator, so a non-empty body comes back with a trailing line break.
 */
package com.bravebex.infrastructure.network

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Writes the request body, encoded with the platform default charset. If the write fails, the
 * connection is released before the error is thrown on.
 */
@Throws(IOException::class)
internal fun writeBody(conn: HttpURLConnection, body: String) {
    try {
        OutputStreamWriter(conn.outputStream).use { w ->
            w.write(body)
            w.flush()
        }
    } catch (e: IOException) {
        conn.disconnect()
        throw e
    }
}

class GeneralFetcher : IFetcher {
    override fun fetch(request: FetchRequest): FetchResponse {
        // Any verb other than GET or POST, for example "PUT", makes fetch throw
        // IllegalArgumentException.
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
        // doOutput must be set before writeBody asks for the output stream, because
        // HttpURLConnection refuses an output stream on a connection not opened for output.
        conn.doOutput = true
        conn.useCaches = false
        request.headers?.entries?.forEach {
            conn.setRequestProperty(it.key, it.value)
        }

        // With a null body no output stream is opened, and the request is only sent when
        // readResult asks for the status.
        request.body?.let { writeBody(conn, it) }
        return readResult(conn, request)
    }

    @Throws(IOException::class)
    private fun execGet(request: FetchRequest): FetchResponse {
        val url = URL(request.url)
        // No request method is set, so the connection keeps HttpURLConnection's default of GET.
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
            // Each header value list is copied with toList into a new map, so the response holds
            // no lists owned by the connection.
            val map: MutableMap<String, List<String>> = HashMap()
            conn.headerFields.keys.forEach {
                conn.headerFields[it]?.toList()?.let { value ->
                    map[it] = value
                }
            }

            return FetchResponse(request, text, statusCode, map)
        } finally {
            // Disconnecting in finally releases the connection even when reading the status, body
            // or headers throws.
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun getText(conn: HttpURLConnection): String {
        val responseTextBuilder = StringBuilder()
        var inputStream: InputStream? = null
        try {
            // For a status of 400 or above, errorStream may be null when the server sent no body,
            // and getText then returns an empty string.
            val source: InputStream? = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            inputStream = BufferedInputStream(source ?: return "")
            val contentType = conn.contentType
            // Fall back to UTF-8 when the content type names no charset
            val charset = contentType?.takeIf {
                it.contains("charset=")
            }?.substringAfterLast("charset=") ?: "UTF-8"
            // Closing the reader through use also closes the stream, and the finally close covers
            // a failure before the reader exists, such as an unknown charset name.
            InputStreamReader(inputStream, charset).use { inputStreamReader -> BufferedReader(inputStreamReader).use { reader ->
                while (true) {
                    val inputStr = reader.readLine()
                    if (inputStr != null) {
                        // Every line gets the system line separator, so "a\r\nb" becomes "a",
                        // separator, "b", separator, with the server's own line endings replaced.
                        responseTextBuilder.append(inputStr).appendln()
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
