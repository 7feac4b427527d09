/*
 * Shows a flat list of local video files as tiles in a paged, animated grid menu, each tile bound
 * from items[position]. When a file already has metadata, the tile shows its title, duration and
 * thumbnail at once. Otherwise it shows the file name, a zero duration and a placeholder icon,
 * then asks the metadata loader. The result is applied only while the tile's uid still equals the
 * position it was bound for. updateDescriptionMetadata stores metadata back into items so later
 * binds skip the load.
 */
package com.bravebex.video.adapters

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.controls.menus.AnimationPageMenuAdapter
import com.bravebex.common.framework.ParentProvider
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.video.R
import com.bravebex.video.components.ImageLoaderByViewId
import com.bravebex.video.components.LocalVideoMetadataLoader
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

open class LocalVideoPageMenuAdapter(
    val resourcesManager: ResourcesManager,
    parent: ParentProvider,
    val rowsNumber: Int,
    val columnsNumber: Int,
    val fileClickListener: (file: LocalVideoFileData) -> Unit
) : AnimationPageMenuAdapter<ViewControl>(parent) {

    /**
     * Used with the UTC zone set in convertDuration, so a millisecond count prints as elapsed
     * hours, minutes and seconds rather than a clock time in the local zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss")
    var localVideoMetadataLoader: LocalVideoMetadataLoader? = null
    private val imageLoader = ImageLoaderByViewId(resourcesManager, R.id.icon)
    var items = arrayListOf<LocalVideoFileData>()

    /**
     * Does nothing if no item has that path; only the first matching item is replaced.
     */
    fun updateDescriptionMetadata(path: String, metadata: LocalVideoFileMetadata) {
        val index = items.indexOfFirst { it.path == path}
        if (index >= 0) {
            items[index] = items[index].copy(metadata = metadata)
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getColumns(): Int {
        return columnsNumber
    }

    override fun getRows(): Int {
        return rowsNumber
    }

    override fun createControl(width: Float, height: Float): ViewControl {
        val fileMenuControl = ViewControl(resourcesManager)
        fileMenuControl.setPivot(0.5f, 0.5f)
        fileMenuControl.setFixedSize(width, height)
        fileMenuControl.alpha = 1.0f
        fileMenuControl.setDisableWhenTransparent(true)
        fileMenuControl.setOnFocusListener(object : OnControlFocus {
            override fun onControlFocused(control: Control) {
                control.setScale(1.05f)
            }

            override fun onControlUnfocused(control: Control) {
                control.setScale(1.0f)
            }
        })
        val view = LayoutInflater.from(resourcesManager.context).inflate(R.layout.file_video_item, null)
        fileMenuControl.view = view
        return fileMenuControl
    }

    override fun removeControl(control: ViewControl) {
    }

    /**
     * The index parameter is unused; position selects the item.
     */
    override fun bindControl(control: ViewControl, position: Int, index: Int) {
        val fileData = items[position]
        // The uid serves as a binding token; unbindControl resets it to -1 so late callbacks can
        // tell the tile was released.
        control.uid = position.toLong()
        if (fileData.metadata != null) {
            (control.findViewById(R.id.title) as TextView).text = fileData.metadata.title
            (control.findViewById(R.id.duration) as TextView).text = convertDuration(fileData.metadata.duration)
            imageLoader.requestImage(control, File(fileData.metadata.pathToTumbnail))
        } else {
            (control.findViewById(R.id.duration) as TextView).text = convertDuration(0L)
            (control.findViewById(R.id.title) as TextView).text = File(fileData.path).name
            (control.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
            // Only this branch starts a load; items that already carry metadata never reach the
            // loader here.
            localVideoMetadataLoader?.loadMetadataForFile(fileData) {
                // Ignore the result if the control has been rebound meanwhile
                if (control.uid == position.toLong()) {
                    setMetadata(control, it)
                }
            }
        }
        control.invalidateView()
        control.isVisible = true
        // The item is read at click time, so a copy stored later by updateDescriptionMetadata is
        // the one passed on.
        control.setOnClickListener {
            val currentFileData = items[position]
            fileClickListener.invoke(currentFileData)
        }
    }

    /**
     * The uid is set to -1 before the reset, so no pending callback can match a valid position.
     * The tile falls back to a blank title, the preview icon and a zero duration.
     */
    override fun unbindControl(control: ViewControl) {
        control.uid = -1L
        setMetadata(control, null)
    }

    /**
     * Example: 3_725_000 ms gives "01:02:05". Because the pattern uses HH, 90_000_000 ms (25
     * hours) prints as "01:00:00".
     */
    fun convertDuration(millis: Long): String {
        val date = Date(millis)
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        return timeFormat.format(date)
    }

    /**
     * A null value resets the tile to a blank title, the placeholder icon and "00:00:00". This
     * method serves both unbindControl and the loader callback.
     */
    fun setMetadata(control: ViewControl, metadata: LocalVideoFileMetadata?) {
        (control.findViewById(R.id.title) as TextView).text = metadata?.title ?: ""
        if (metadata != null) {
            imageLoader.requestImage(control, File(metadata.pathToTumbnail))
        } else {
            (control.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
        }
        (control.findViewById(R.id.duration) as TextView).text = if (metadata != null) {
            convertDuration(metadata.duration)
        } else {
            convertDuration(0L)
        }
        control.invalidateView()
        control.isVisible = true
    }
}
