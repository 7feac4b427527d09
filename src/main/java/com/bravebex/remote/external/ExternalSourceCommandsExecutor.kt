/*
 * Runs an external source's scripts through DynamicScriptEngine2 and turns their JSON output into
 * video items and stream references. Each public method picks one script from source.scripts,
 * passes it named arguments, and reads the "results" array from a successful result's context. An
 * error result, or any exception raised while running the script or parsing its output, surfaces
 * as ExternalSourceHandlingException tagged with the method name. The only state is the engine and
 * logger, so calls do not depend on each other.
 */
package com.bravebex.remote.external

import com.bravebex.dynamicengine.DynamicScriptEngine2
import com.bravebex.dynamicengine.ErrorExecutionResult
import com.bravebex.dynamicengine.ScriptCommand
import com.bravebex.dynamicengine.SuccessExecutionResult
import com.bravebex.extensions.cast
import com.bravebex.extensions.toList
import com.bravebex.infrastructure.IAppLogger
import org.json.JSONObject

class ExternalSourceCommandsExecutor(
        private val engine: DynamicScriptEngine2,
        private val logger: IAppLogger
): IExternalSourceCommandsExecutor {
    override fun searchByQuery(source: ExternalSource, query: String, pager: PagerData): List<ExternalVideoDescriptionItem> {
        try {
            // The script sees the query plus paging under the keys "count" and "skip"; for
            // example, a PagerData with count 20 and skip 40 passes those two numbers unchanged.
            val result = engine.executeDynamicScript(ScriptCommand(source.scripts.searchByKeyword), mapOf("query" to query, "count" to pager.count, "skip" to pager.skip))
            when(result) {
                is SuccessExecutionResult -> {
                    // Warnings are only logged and do not fail the search; listAll does not log
                    // them at all.
                    result.warnings.forEach { warning -> logger.info("Warning on execute search script: $warning") }

                    // A missing "results" key makes getJSONArray throw a JSONException, and the
                    // generic catch below wraps it.
                    return result.resultContext.getJSONArray("results")
                            .toList()
                            .cast<JSONObject>()
                            .map { parseVideoItem(it) }
                }
                is ErrorExecutionResult -> throw ExternalSourceHandlingException(
                        "Error on getting search results by '$query'",
                        "searchByQuery",
                        "${result.failedCommand} : ${result.errorMessage}")
                else -> throw NotImplementedError("Unexpected result from executeDynamicScript")
            }
        }
        catch (e: ExternalSourceHandlingException) {
            // Rethrown unchanged so an error result is not wrapped a second time by the generic
            // catch.
            throw e
        }
        catch (e: Exception) {
            // When the exception has no message, the message falls back to its class name; details
            // carry the full stack trace as text.
            throw ExternalSourceHandlingException(
                    e.message ?: "Exception of type ${e.javaClass.name} on executing searchByQuery",
                    "searchByQuery",
                    android.util.Log.getStackTraceString(e)
            )
        }
    }

    override fun listAll(source: ExternalSource, pager: PagerData): List<ExternalVideoDescriptionItem> {
        try {
            val result = engine.executeDynamicScript(
                    ScriptCommand(source.scripts.listAll),
                    mapOf("count" to pager.count,
                            "skip" to pager.skip)
            )

            when (result) {
                is SuccessExecutionResult -> {
                    // This reads the same "results" shape as searchByQuery but ignores the
                    // script's warnings.
                    return result.resultContext.getJSONArray("results")
                            .toList()
                            .cast<JSONObject>()
                            .map { parseVideoItem(it) }
                }
                is ErrorExecutionResult -> throw ExternalSourceHandlingException("Error on getting list", "listAll", "${result.failedCommand} : ${result.errorMessage}")
                else -> throw NotImplementedError("Unexpected result from executeDynamicScript")
            }
        } catch (e: ExternalSourceHandlingException) {
            throw e
        }
        catch (e: Exception) {
            throw ExternalSourceHandlingException(e.message ?: "Exception of type ${e.javaClass.name} on executing listAll", "listAll", android.util.Log.getStackTraceString(e))
        }
    }

    override fun getVideoStreamsUrlById(source: ExternalSource, id: String) : ExternalVideoData {
        try {
            val result = engine.executeDynamicScript(
                    ScriptCommand(source.scripts.getVideoStreamUrlById),
                    mapOf("id" to id))

            when (result) {
                is SuccessExecutionResult -> {
                    // Each stream entry requires videoStreamUrl; audioStreamUrl is optional. Quality
                    // defaults to 0 and default to false.
                    return ExternalVideoData(
                            streamReferences = result.resultContext.getJSONArray("results")
                                    .toList()
                                    .cast<JSONObject>()
                                    .map { video ->
                                                VideoStreamReference(
                                                    videoStreamUrl = video.getString("videoStreamUrl"),
                                                    audioStreamUrl = video.optString("audioStreamUrl").ifEmpty { null },
                                                    quality = video.optInt("quality", 0),
                                                    default = video.optBoolean("default", false)
                                                )
                                    }
                    )
                }
                is ErrorExecutionResult -> throw ExternalSourceHandlingException("Error on getting video stream by $id", "getVideoStreamsUrlById", "${result.failedCommand} : ${result.errorMessage}")
                else -> throw NotImplementedError("Unexpected result from executeDynamicScript")
            }
        } catch (e: ExternalSourceHandlingException) {
            throw e
        }
        catch (e: Exception) {
            throw ExternalSourceHandlingException(e.message ?: "Exception of type ${e.javaClass.name} on executing getVideoStreamsUrlById", "getVideoStreamsUrlById", android.util.Log.getStackTraceString(e))
        }
    }

    /**
     * Only "id" is required, and getString throws without it. A missing title falls back to the
     * id, previewUrl and description fall back to empty strings, and length falls back to 0; for
     * example, {"id":"a1"} gives title "a1" and lengthInSeconds 0.
     */
    private fun parseVideoItem(videoItemJson: JSONObject) : ExternalVideoDescriptionItem  {
        val videoId = videoItemJson.getString("id")
        return ExternalVideoDescriptionItem(
                id = videoId,
                title = videoItemJson.optString("title", videoId),
                previewUrl = videoItemJson.optString("previewUrl"),
                description = videoItemJson.optString("description"),
                lengthInSeconds = videoItemJson.optInt("lengthInSeconds")
        )
    }
}
