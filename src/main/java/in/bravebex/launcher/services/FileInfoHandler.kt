/*
 * Handles image and video file-info request events. Each onEvent passes a block to
 * executeOnThread. The block reads the request intent's data URI, fills a model from the
 * MediaStore external tables through OpenFileUtils, and posts the matching response event on the
 * same EventBus. The response carries null when the intent has no data URI.
 */
package `in`.bravebex.launcher.services

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import com.bravebex.common.services.IHostedHandler
import com.bravebex.infrastructure.services.AsyncThreadHandler

import de.greenrobot.event.EventBus

import `in`.bravebex.launcher.events.ImageFileInfoRequestEvent
import `in`.bravebex.launcher.events.ImageFileInfoResponseEvent
import `in`.bravebex.launcher.events.VideoFileInfoReqeustEvent
import `in`.bravebex.launcher.events.VideoFileInfoResponseEvent
import `in`.bravebex.launcher.models.ExternalImageModel
import `in`.bravebex.launcher.models.ExternalVideoModel
import `in`.bravebex.launcher.utils.OpenFileUtils

import java.util.concurrent.ExecutorService

class FileInfoHandler(val context: Context,
                      threadExecutor: ExecutorService,
                      val eventBus: EventBus = EventBus.getDefault()) : AsyncThreadHandler(threadExecutor), IHostedHandler {
    override fun requireRegisterSticky(): Boolean = false

    @Suppress("unused")
    fun onEvent(event: ImageFileInfoRequestEvent) {
        executeOnThread({
            // The lookup and the post both happen inside the block given to executeOnThread, so
            // the response is posted from wherever that block runs.
            eventBus.post(ImageFileInfoResponseEvent(openExternalImage(event.intent)))
        })
    }

    @Suppress("unused")
    fun onEvent(event: VideoFileInfoReqeustEvent) {
        executeOnThread({
            eventBus.post(VideoFileInfoResponseEvent(openExternalVideo(event.intent)))
        })
    }

    private fun openExternalImage(intent: Intent): ExternalImageModel? {
        // The projection order must stay _ID, DATA, DISPLAY_NAME, because OpenFileUtils reads
        // positions 0, 1 and 2 as id, path and title.
        return intent.data?.let { imageUri ->
            OpenFileUtils.getExternalImageModel(
                    imageUri,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME),
                    context.contentResolver)
        }
    }

    private fun openExternalVideo(intent: Intent): ExternalVideoModel? {
        // The order must stay DATA, TITLE to match positions 0 (path) and 1 (title) in
        // OpenFileUtils.
        return intent.data?.let { videoUri ->
            OpenFileUtils.getExternalVideoModel(
                    videoUri,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE),
                    context.contentResolver)
        }
    }
}
