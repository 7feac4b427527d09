/*
 * Feeds a grid menu with one control per local video file, showing each file's title and
 * thumbnail. When a file has no metadata yet, binding shows the file name, records the control
 * under the file path and asks the listener for metadata. registerMetadata later caches that
 * metadata and fills in the waiting control. Unbinding resets the control and drops it from the
 * waiting map, so metadata that arrives later does not land on a reused control.
 */
package com.bravebex.video.scenes

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import com.bravebex.safe
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.controls.menus.AbstractMenuAdapter
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.video.R
import com.bravebex.video.components.CachedImageLoader
import com.bravebex.video.services.data.LocalVideoFileData
import com.bravebex.video.services.data.LocalVideoFileMetadata

import java.io.Closeable
import java.io.File

class LocalVideosMenuAdapter(
        val resourceManager: ResourcesManager,
        val videosList: ArrayList<LocalVideoFileData>,
        val itemClickCallback: (Int) -> Unit) : AbstractMenuAdapter<ViewControl>, Closeable {

    companion object {
        val TAG = LocalVideosMenuAdapter::class.java.simpleName
    }

    /**
     * Row count grows with the item count while columns stay at 5: 12 items give 3 rows, 7 give 2,
     * and 3 or 0 give 1; any count above 10 stays at 3.
     */
    override fun getRows(): Int {
        val count = count
        return if (count > 10)
            3
        else
            if (count > 5)
                2
            else
                1
    }

    override fun getColumns(): Int {
        return 5
    }

    /**
     * Does nothing for a null control or a position outside videosList; the click callback
     * receives the position, not the file data.
     */
    override fun bindControl(viewControl: ViewControl?, position: Int) {
        viewControl?.apply {
            videosList.getOrNull(position)?.let {
                setOnClickListener {
                    itemClickCallback(position)
                }

                var metadata = it.metadata

                if (metadata != null) {
                    (findViewById(R.id.title) as TextView).text = metadata.title
                } else {
                    (findViewById(R.id.title) as TextView).text = File(it.path).nameWithoutExtension
                    // Metadata not known yet: remember the control and ask for it once
                    if (!metadataByPath.containsKey(it.path)) {
                        // Only one control is kept per path, so a later bind of the same path
                        // replaces it, and every bind while metadata is missing calls the listener
                        // again.
                        boundControls.put(it.path, this)
                        onMetadataRequiredListener?.invoke(it.path)
                    } else {
                        // Metadata already cached by registerMetadata replaces the file-name title
                        // and also starts the thumbnail load.
                        metadataByPath[it.path]?.let {
                            bindMetadata(this, it)
                        }
                    }
                }

                invalidateView()
                setVisible(true)
            }
        }
    }

    override fun removeControl(viewControl: ViewControl?) {

    }

    /**
     * Controls start with alpha 0 and a centred pivot; the layout is inflated with no parent, so
     * no parent layout parameters are applied to it.
     */
    override fun createControl(width: Float, height: Float): ViewControl {
        val control = ViewControl(resourceManager)
        with(control) {
            alpha = 0f
            setPivot(0.5f, 0.5f)
            setFixedSize(width, height)

            setView(inflater.inflate(R.layout.local_video_item, null))
        }

        return control
    }

    override fun unbindControl(viewControl: ViewControl?) {
        viewControl?.let {
            setTitle(it, "")
            (it.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
            // Removal is by identity, so a recycled control stops receiving metadata for whichever
            // path it was waiting on.
            boundControls.values.removeAll { control -> control === it }

            it.invalidateView()
            it.setVisible(false)
        }
    }

    private var metadataRequiredListener: ((String) -> Unit)? = null

    var onMetadataRequiredListener: ((String) -> Unit)?
        get() = metadataRequiredListener
        set(value) {
            metadataRequiredListener = value
        }

    private val boundControls = hashMapOf<String, ViewControl>()
    private val metadataByPath = hashMapOf<String, LocalVideoFileMetadata>()

    private val inflater = LayoutInflater.from(resourceManager.context)
    private val imageLoader = CachedImageLoader()

    /**
     * Caches the metadata for all later binds of this path, then updates the control still waiting
     * for it, if any, and clears that wait; a path with no waiting control is only cached.
     */
    fun registerMetadata(pathToMedia: String, metadata: LocalVideoFileMetadata) {
        metadataByPath.put(pathToMedia, metadata)

        if (boundControls.containsKey(pathToMedia)) {
            boundControls[pathToMedia]?.let {
                bindMetadata(it, metadata)
                boundControls.remove(pathToMedia)
            }
        }
    }

    private fun bindMetadata(control: ViewControl, metadata: LocalVideoFileMetadata) {
        setTitle(control, metadata.title)
        loadThumbnail(control, metadata.pathToTumbnail)
    }

    private fun setTitle(control: ViewControl, s: String) {
        (control.findViewById(R.id.title) as TextView).text = s
    }

    /**
     * The loader's callback puts the bitmap in place of the placeholder icon that unbindControl
     * sets.
     */
    private fun loadThumbnail(control: ViewControl, thumbnailPath: String) {
        safe {
            imageLoader.loadImage(thumbnailPath, {
                with(control) {
                    (findViewById(R.id.icon) as ImageView).setImageBitmap(it)
                    invalidateView()
                    setVisible(true)
                }
            })
        }
    }

    override fun close() {

    }

    override fun getCount(): Int {
        return videosList.size
    }


}
