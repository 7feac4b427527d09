/*
 * Summary of one video from a listing or search; only id is required.
 */
package com.bravebex.remote.external

data class ExternalVideoDescriptionItem(
        val id: String,
        val title: String?,
        val previewUrl: String?,
        val description: String?,
        val lengthInSeconds: Int?
)
