/*
 * Groups local video files by their folder field and shows each folder as one tile in a paged,
 * animated grid menu. Files enter through addFile, addFiles, addFolder or setFolders into
 * folderContents, and folderIndices maps each folder name to its list's position, so a tile's
 * position is the order in which its folder was first added. Binding a tile records the
 * tile-to-list pair in boundContents and asks the metadata loader about the folder's first file.
 * The thumbnail is drawn only if the tile still shows that same list when the result arrives.
 * Clicking a tile hands the whole folder list to folderClickListener.
 */
package com.bravebex.video.adapters

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.controls.menus.AnimationPageMenuAdapter
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ParentProvider
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.video.R
import com.bravebex.video.components.ImageLoaderByViewIdWithIcon
import com.bravebex.video.components.LocalVideoMetadataLoader
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata
import java.io.File
import java.util.concurrent.ConcurrentHashMap

open class FoldersPageMenuAdapter(
    val resourcesManager: ResourcesManager,
    parent: ParentProvider,
    val rowsNumber: Int,
    val columnsNumber: Int,
    val folderClickListener: ((files: ArrayList<LocalVideoFileData>) -> Unit)
) : AnimationPageMenuAdapter<ViewControl>(parent) {

    var localVideoMetadataLoader: LocalVideoMetadataLoader? = null
    // Folder name -> index of its file list in folderContents
    private val folderIndices = HashMap<String, Int>()
    /**
     * Positions in this list are the tile positions and the values stored in folderIndices;
     * entries are only dropped all at once by clearFolders, so stored indices stay valid.
     */
    private val folderContents = arrayListOf<ArrayList<LocalVideoFileData>>()
    // Tile -> folder list it is currently bound to; read on the metadata loader's thread
    private val boundContents = ConcurrentHashMap<ViewControl, ArrayList<LocalVideoFileData>>()
    private val folderImageLoader = ImageLoaderByViewIdWithIcon(
        resourcesManager,
        R.id.icon,
        R.drawable.upload_folder_icon
    ).apply {
        setIconProportions(0.1f, 0.3f, 0.5f, 0.9f)
    }

    /**
     * Paths are not checked, so the same file passed twice is appended twice to its folder.
     */
    fun addFiles(files: ArrayList<LocalVideoFileData>) {
        for (videoData in files) {
            addFile(videoData)
        }
    }

    /**
     * Example: files in "/a", "/a", "/b" give folderContents [[f1, f2], [f3]] and folderIndices
     * {"/a": 0, "/b": 1}.
     */
    fun addFile(file: LocalVideoFileData) {
        if (folderIndices.containsKey(file.folder)) {
            val folder = folderContents[folderIndices[file.folder]!!]
            folder.add(file)
        } else {
            val files = arrayListOf(file)
            addFolder(file.folder, files)
        }
    }

    /**
     * A known name keeps its index, so the folder keeps its tile position. The list is stored by
     * reference, so later addFile calls also grow the caller's list.
     */
    fun addFolder(name: String, content: ArrayList<LocalVideoFileData>) {
        if (folderIndices.containsKey(name)) {
            folderContents[folderIndices[name]!!] = content
        } else {
            folderContents.add(content)
            folderIndices[name] = folderContents.size - 1
        }
    }

    /**
     * New folders get positions in the HashMap's iteration order, which is not sorted by name.
     */
    fun setFolders(folders: HashMap<String, ArrayList<LocalVideoFileData>>) {
        folders.forEach { name, content -> addFolder(name, content) }
    }

    fun clearFolders() {
        folderIndices.clear()
        folderContents.clear()
    }

    /**
     * An unknown folder name makes the !! throw. The element is replaced inside the same list, so
     * a tile bound to that list sees the new copy.
     */
    fun updateDescriptionMetadata(folder: String, path: String, metadata: LocalVideoFileMetadata) {
        val currentFolder = folderContents[folderIndices[folder]!!]
        val index = currentFolder.indexOfFirst { it.path == path}
        if (index >= 0) {
            currentFolder[index] = currentFolder[index].copy(metadata = metadata)
        }
    }

    /**
     * Counts folders, not files.
     */
    override fun getCount(): Int {
        return folderContents.size
    }

    override fun getColumns(): Int {
        return columnsNumber
    }

    override fun getRows(): Int {
        return rowsNumber
    }

    override fun createControl(width: Float, height: Float): ViewControl {
        val folderMenuControl = ViewControl(resourcesManager)
        ControlsBuilder.setBaseProperties(
            folderMenuControl,
            width / 2,
            height / 2,
            0.0f,
            0.5f,
            0.5f,
            width,
            height
        )
        folderMenuControl.alpha = 1.0f
        folderMenuControl.setFixedSize(width, height)
        folderMenuControl.setOnFocusListener(object : OnControlFocus {
            override fun onControlFocused(control: Control) {
                control.setScale(1.05f)
            }

            override fun onControlUnfocused(control: Control) {
                control.setScale(1.0f)
            }
        })
        val view = LayoutInflater.from(resourcesManager.context)
            .inflate(R.layout.file_video_item, null)
        folderMenuControl.view = view
        return folderMenuControl
    }

    /**
     * Nothing is released here; a control's view and listeners stay as they are.
     */
    override fun removeControl(viewControl: ViewControl) {
    }

    /**
     * Only position is used; it indexes folderContents directly.
     */
    override fun bindControl(viewControl: ViewControl, position: Int, index: Int) {
        val content = folderContents[position]
        // Recorded before the load starts so the callback can check whether this tile has moved on
        // to another folder.
        boundContents[viewControl] = content
        if (content.isNotEmpty()) {
            // The check uses reference identity. If the tile was unbound or rebound before
            // metadata arrives, the thumbnail request is skipped.
            localVideoMetadataLoader?.loadMetadataForFile(content.first()) { metadata ->
                if (boundContents[viewControl] === content) {
                    folderImageLoader.requestImage(viewControl, File(metadata.pathToTumbnail))
                }
            }
            // The title is the folder's last path segment, e.g. "/sdcard/Movies" shows "Movies".
            val folderPath = content.first().folder
            val folder = File(folderPath)
            (viewControl.findViewById(R.id.title) as TextView).text = folder.name
        }
        // The listener holds the list itself, so a click delivers any files added to the folder
        // later. An empty folder still gets a listener and passes an empty list.
        viewControl.setOnClickListener { folderClickListener.invoke(content) }
        viewControl.invalidateView()
    }

    /**
     * Removing the entry first makes any pending metadata callback for this tile fail its identity
     * check.
     */
    override fun unbindControl(viewControl: ViewControl) {
        boundContents.remove(viewControl)
        (viewControl.findViewById(R.id.title) as TextView).text = ""
        (viewControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        (viewControl.findViewById(R.id.duration) as TextView).text = ""
        viewControl.invalidateView()
    }
}
