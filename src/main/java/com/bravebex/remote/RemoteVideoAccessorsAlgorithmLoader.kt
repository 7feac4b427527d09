package com.bravebex.remote

import com.bravebex.common.utils.HLog
import com.bravebex.dynamicengine.ScriptCommand
import com.bravebex.dynamicengine.ScriptContent
import com.bravebex.extensions.cast
import com.bravebex.extensions.toList
import com.bravebex.infrastructure.network.INetworkConfiguration
import com.bravebex.infrastructure.network.IFetcher
import com.bravebex.infrastructure.network.successWithContent
import `in`.bravebex.social.services.network.ApiRequestBuilder
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

class RemoteVideoAccessorsAlgorithmLoader(private val threadExecutor: ExecutorService,
                                          private val networkConfiguration: INetworkConfiguration,
                                          private val fetcher: IFetcher) {

    private val scriptsById = hashMapOf<String, ScriptContent>()
    @Volatile
    private var loaded = false

    fun getScriptForSource(algId: String): ScriptContent? {
        return synchronized(scriptsById) { scriptsById[algId] }
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    fun load() {
        executeOnThread {
            val response = ApiRequestBuilder.create(networkConfiguration, fetcher)
                    .forResource(RESOURCE)
                    .verb("GET")
                    .contentJson()
                    .execute()
            if (!response.successWithContent()) {
                HLog.e(LOG_TAG, "Server returns code :" + response.responseStatus)
                return@executeOnThread
            }
            val contentString = response.responseText
            val content = JSONArray(contentString)
            synchronized(scriptsById) {
                content.toList().cast<JSONObject>().forEach { algorithmJson ->
                    val id = algorithmJson.getString("id")
                    val scriptsJson = algorithmJson.getJSONArray("commands")
                    val commands = scriptsJson.toList().cast<JSONObject>().map {
                        val name = if (it.isNull("name")) null else it.getString("name")
                        val script = it.getString("script")
                        if (name != null) {
                            ScriptCommand(script, name)
                        } else {
                            ScriptCommand(script)
                        }
                    }
                    scriptsById[id] = ScriptContent(commands)
                }
                loaded = true
            }

        }
    }

    private fun executeOnThread(function: () -> Unit) {
        if (!threadExecutor.isShutdown && !threadExecutor.isTerminated) {
            threadExecutor.execute {
                try {
                    function.invoke()
                } catch (e: Exception) {
                    HLog.e(LOG_TAG, "An error occurred while executing on thread", e)
                }

            }
        }
    }

    companion object {
        private val RESOURCE = "dynamicscripts"
        private val LOG_TAG = RemoteVideoAccessorsAlgorithmLoader::class.java.name
    }
}
