/*
 * Describes one external video source: its identity, display details and scripts.
 */
package com.bravebex.remote.external

data class ExternalSource(
        val id: String,
        val title: String,
        val iconUrl: String?,
        val description: String?,
        val scripts: ExternalSourceExecutionScripts
)
