/*
 * Runs a source's scripts. Listing and keyword search take a PagerData window and return video
 * summaries, and lookup by id returns stream references.
 */
package com.bravebex.remote.external

interface IExternalSourceCommandsExecutor {

    fun listAll(source: ExternalSource, pager: PagerData): List<ExternalVideoDescriptionItem>

    fun searchByQuery(source: ExternalSource, query: String, pager: PagerData): List<ExternalVideoDescriptionItem>

    fun getVideoStreamsUrlById(source: ExternalSource, id: String): ExternalVideoData

}
