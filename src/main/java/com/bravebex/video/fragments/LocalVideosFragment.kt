/*
 * Shows local video files, first grouped by folder and then, once a folder is picked, as a grid of
 * that folder's files. On start it registers with the default EventBus and posts a search request
 * unless videos are already cached. The found-result event fills both the files adapter and the
 * folders adapter, and each metadata-loaded event patches one entry in the cached list and in both
 * adapters. The two permission-gated menus are stacked and toggled so that exactly one is visible,
 * driven by inFolder. The metadata loader is opened in onStart and closed in onStop.
 */
package com.bravebex.video.fragments

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import com.bravebex.BravebexContext
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.fragments.menus.LoadingPageMenuFragment
import com.bravebex.common.fragments.menus.WithPermissionsPageMenuFragment
import com.bravebex.video.R
import com.bravebex.video.adapters.FoldersPageMenuAdapter
import com.bravebex.video.adapters.LocalVideoPageMenuAdapter
import com.bravebex.video.components.LocalVideoMetadataLoader
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.events.FindLocalVideosRequestEvent
import com.bravebex.video.services.events.LocalVideoMetadataLoadedEvent
import com.bravebex.video.services.events.LocalVideosFoundResultEvent
import de.greenrobot.event.EventBus
import java.io.File

class LocalVideosFragment(context: BravebexContext) : ResumableFragment(context) {

    companion object {
        val STATUS_LOADING = 0
        var STATUS_LOADED = 1
            private set
    }

    val context: BravebexContext
    var listener: IVideoListChangesListener? = null
    /**
     * False both when no result has arrived yet (videos is null) and when the search found
     * nothing.
     */
    val hasFiles: Boolean
        get() = videos?.isNotEmpty() ?: false
    /**
     * Turning this off clears the files adapter and resets its menu, so leaving a folder drops
     * that folder's list instead of showing it again later.
     */
    var inFolder: Boolean = false
        set(value) {
            field = value
            filesMenu.isVisible = value
            foldersMenu.isVisible = !value

            if (!value) {
                filesAdapter.items = arrayListOf()
                filesMenu.resetDataset()
            }
        }
    /**
     * Set to STATUS_LOADING while a search request is outstanding and to STATUS_LOADED once a
     * result arrives; the click handler and onStart read it.
     */
    private var status: Int = 0
    private lateinit var foldersMenu: WithPermissionsPageMenuFragment<ViewControl>
    private lateinit var foldersAdapter: FoldersPageMenuAdapter
    private lateinit var filesAdapter: LocalVideoPageMenuAdapter
    private lateinit var filesMenu: WithPermissionsPageMenuFragment<ViewControl>
    private val metadataLoader = LocalVideoMetadataLoader(EventBus.getDefault())
    private var videos: ArrayList<LocalVideoFileData>? = null

    init {
        this.context = context
        status = STATUS_LOADING
    }

    override fun init() {
        // Retry the search on click when the previous one found nothing
        this.setOnClickListener(
            OnControlClick {
                // While status is STATUS_LOADING a request is already in flight, so clicks do
                // nothing; a new request is posted only after an empty or null result.
                if (!hasFiles && status == STATUS_LOADED) {
                    status = STATUS_LOADING
                    EventBus.getDefault().post(FindLocalVideosRequestEvent(0))
                }
            }
        )
        filesAdapter = LocalVideoPageMenuAdapter(
            resourcesManager, parent,
            3, 3,
            {
                // Only forwards the tapped file; the fragment itself does not change view on a
                // file tap.
                listener?.fileSelected(it)
            }
        )
        filesAdapter.localVideoMetadataLoader = metadataLoader
        filesMenu = WithPermissionsPageMenuFragment<ViewControl>(sceneManager, resourcesManager,
            soundManager)
        filesMenu.setSize(width, height)
        filesMenu.adapter = filesAdapter
        filesMenu.setMenuPadding(0.2f, 1f, 0.2f, 1f)
        filesMenu.isVisible = false
        filesMenu.permissions = listOf(READ_EXTERNAL_STORAGE)
        filesMenu.errorMessage = resourcesManager.getString(R.string.error_loading_video)
        addControl(filesMenu)
        foldersAdapter = FoldersPageMenuAdapter(resourcesManager,
            parent,
            3,
            3,
            { descriptor ->
                folderSelected(descriptor)
                // folderSelected runs first, so the view has already switched to the files menu
                // when the listener hears about the folder.
                listener?.folderSelected(descriptor)
            }
        )
        foldersAdapter.localVideoMetadataLoader = metadataLoader
        foldersMenu = WithPermissionsPageMenuFragment<ViewControl>(sceneManager, resourcesManager,
            soundManager)
        foldersMenu.setSize(width, height)
        foldersMenu.adapter = foldersAdapter
        foldersMenu.setMenuPadding(3f, 3.6f, 3f, 3.6f)
        foldersMenu.isVisible = true
        foldersMenu.permissions = listOf(READ_EXTERNAL_STORAGE)
        addControl(foldersMenu)
    }

    override fun onStart() {
        super.onStart()

        val bus = EventBus.getDefault()
        // The check keeps a repeated onStart from registering this subscriber twice, which
        // EventBus rejects.
        if (!bus.isRegistered(this)) {
            bus.register(this)
        }
        // Cached videos skip a new search, but status is still set to STATUS_LOADED so the click
        // retry logic stays consistent.
        if (!hasFiles) {
            filesMenu.status = LoadingPageMenuFragment.STATUS_LOADING
            filesMenu.update()
            status = STATUS_LOADING
            bus.post(FindLocalVideosRequestEvent(0))
        } else {
            status = STATUS_LOADED
        }
        metadataLoader.init()
    }

    override fun onStop() {
        val bus = EventBus.getDefault()
        if (bus.isRegistered(this)) {
            bus.unregister(this)
        }
        super.onStop()
        metadataLoader.close()
    }

    /**
     * The given list becomes the files adapter's items as is. Setting inFolder last reapplies the
     * same visibility that the first two lines set.
     */
    fun folderSelected(descriptor: ArrayList<LocalVideoFileData>) {
        foldersMenu.isVisible = false
        filesMenu.isVisible = true

        filesAdapter.items = descriptor
        filesMenu.status = LoadingPageMenuFragment.STATUS_LOADED
        filesMenu.resetDataset()
        inFolder = true
    }

    fun onEvent(event: LocalVideoMetadataLoadedEvent) {
        // The metadata is applied only when the thumbnail file exists on disk; otherwise the event
        // is dropped.
        val file = File(event.data.pathToTumbnail)
        if (file.exists()) {
            // indexOfFirst returns -1 when no cached path matches. When videos is still null, the
            // ?.let skips the update.
            videos?.indexOfFirst {
                it.path == event.pathToMedia
            }?.let { index ->
                if (index >= 0) {
                    // The first two components of the entry are bound as path and folder. The
                    // entry is then replaced with a copy carrying the metadata, so later reads of
                    // videos see it.
                    val (path, folder) = videos!![index]
                    videos!![index] = videos!![index].copy(
                        metadata = event.data
                    )
                    filesAdapter.updateDescriptionMetadata(path, event.data)
                    foldersAdapter.updateDescriptionMetadata(folder, path, event.data)
                }
            }
        }
    }

    fun onEvent(event: LocalVideosFoundResultEvent) {
        status = STATUS_LOADED
        videos = event.videos as ArrayList<LocalVideoFileData>
        if (videos == null) {
            filesMenu.status = LoadingPageMenuFragment.STATUS_FAILED
            filesMenu.update()
        } else {
            filesAdapter.items = videos!!
            filesMenu.status = LoadingPageMenuFragment.STATUS_LOADED
            filesMenu.resetDataset()
        }
        // Folders are rebuilt from scratch on every result, and from an empty list when videos is
        // null.
        foldersAdapter.clearFolders()
        foldersAdapter.addFiles(videos ?: arrayListOf())
        foldersMenu.status = LoadingPageMenuFragment.STATUS_LOADED
        foldersMenu.resetDataset()
    }

    interface IVideoListChangesListener {
        fun fileSelected(file: LocalVideoFileData)
        fun folderSelected(folder: List<LocalVideoFileData>)
    }
}
