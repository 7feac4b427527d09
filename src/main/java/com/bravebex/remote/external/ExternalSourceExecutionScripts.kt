/*
 * Holds the three scripts run per source: search, list and stream lookup.
 */
package com.bravebex.remote.external

data class ExternalSourceExecutionScripts(
        val searchByKeyword: String,
        val listAll: String,
        val getVideoStreamUrlById: String
)
