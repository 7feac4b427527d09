/*
 * Finds local video files and reads their metadata in response to event-bus requests, posting each
 * result back as a new event. A folder search runs on a single-thread executor and skips repeated
 * copies of a file. Metadata requests run on a separate cached pool, so several can load at once.
 * Both paths share one VideoMetadataReader.
 */
package com.bravebex.video.services

import android.content.Context
import com.bravebex.common.services.IHostedHandler
import com.bravebex.common.utils.HLog
import com.bravebex.executeSafe
import com.bravebex.video.components.LocalFolderList
import com.bravebex.video.components.VideoMetadataReader
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.events.FindLocalVideosRequestEvent
import com.bravebex.video.services.events.GetVideoMetadataRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent
import com.bravebex.video.services.events.LocalVideosFoundResultEvent
import de.greenrobot.event.EventBus
import java.io.File
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LocalVideoSearchHandler(
    val eventBus: EventBus,
    val context: Context
) : IHostedHandler {

    /**
     * A single thread means search requests run one at a time, in the order they arrive.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)
    /**
     * A cached pool lets metadata loads for different files run concurrently, independent of any
     * running search.
     */
    private val metadataLoadExecutor: ExecutorService = Executors.newCachedThreadPool()
    private val metadataReader = VideoMetadataReader(context)

    override fun requireRegisterSticky(): Boolean = false

    @Suppress("unused")
    fun onEvent(event: FindLocalVideosRequestEvent) {
        executor.executeSafe {
            // The list and the set are created inside the task, so each search starts empty and
            // shares no state with the others.
            val localVideoFileDataList = ArrayList<LocalVideoFileData>(100)
            val videoFolders = LocalFolderList().findDeviceFolders()
            val sizeSet = HashSet<String>()
            videoFolders.forEach {
                File(it).listFiles()?.forEach {file ->
                    val sizeKey = String.format(
                        Locale.ENGLISH, "%d:%d:%s",
                        file.length(), file.lastModified(), file.name
                    )
                    if (!sizeSet.contains(sizeKey)) {
                        // The key is recorded before the metadata check, so later copies of a
                        // rejected file are skipped too.
                        sizeSet.add(sizeKey)
                        if(metadataReader.canReadMetadata(file)) {
                            localVideoFileDataList.add(LocalVideoFileData(file.absolutePath, file.parentFile.absolutePath))
                        }
                    }
                }
            }
            HLog.d(TAG, "Local videos found (${localVideoFileDataList.size})")
            // The original request goes back with the results so subscribers can match the reply
            // to their request.
            eventBus.post(LocalVideosFoundResultEvent(event, localVideoFileDataList))
        }
    }

    @Suppress("unused")
    fun onEvent(event: GetVideoMetadataRequestEvent) {
        metadataLoadExecutor.executeSafe {
            val file = File(event.mediaPath)
            val metadata = metadataReader.readMetadata(file, event.thumbnailWidth, event.thumbnailHeight)
            eventBus.post(LocalVideoMetadataLoadedEvent(event.mediaPath, metadata))
        }
    }

    companion object {
        val TAG: String = LocalVideoSearchHandler::class.java.simpleName
    }
}
