/*
 * Requests video metadata over an EventBus and routes each reply to the callbacks waiting for that
 * file's path. init must register the instance before replies can reach onEvent, and close
 * unregisters it; both check registration first, so repeated calls do nothing. A request for a
 * path that is still waiting chains its callback after the earlier ones, so one loaded event runs
 * them all in request order, though a request event is still posted each time.
 */
package com.bravebex.video.components

import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata
import com.bravebex.video.services.events.GetVideoMetadataRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent
import de.greenrobot.event.EventBus
import java.io.Closeable
import java.util.HashMap

class LocalVideoMetadataLoader(val eventBus: EventBus) : Closeable {
    private var requestIdCounter = 0
    private val callbacks = HashMap<String, (LocalVideoFileMetadata) -> Unit>()

    fun init() {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    fun loadMetadataForFile(videoFileData: LocalVideoFileData, callback: (LocalVideoFileMetadata) -> Unit) {
        synchronized(callbacks) {
            // Each request gets the next id for this instance and sends it with the event, but
            // replies are matched to callbacks by path, not by id.
            ++requestIdCounter
            val pathToMedia = videoFileData.path
            eventBus.post(GetVideoMetadataRequestEvent(requestIdCounter, pathToMedia))

            if (callbacks.containsKey(pathToMedia)) {
                // Chain the new callback after the one already waiting for this file
                val previousCallback = callbacks[pathToMedia]
                callbacks[pathToMedia] = { metadata ->
                    previousCallback?.invoke(metadata)
                    callback(metadata)
                }
            } else {
                callbacks[pathToMedia] = callback
            }
        }
    }

    @Suppress("unused")
    fun onEvent(event: LocalVideoMetadataLoadedEvent) {
        // Callbacks are removed before they run, so a later loaded event for this path only
        // invokes callbacks registered since.
        val callback = synchronized(callbacks) { callbacks.remove(event.pathToMedia) }
        callback?.invoke(event.data)
    }

    override fun close() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }
}
