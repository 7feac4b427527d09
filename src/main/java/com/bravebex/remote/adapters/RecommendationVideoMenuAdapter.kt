/*
 * Supplies a paged, animated grid menu with recommended videos and reports its grid shape from the
 * constructor's row and column counts. Each cell is a ViewControl built from the recommendations
 * layout that grows slightly while focused. Binding fills a cell's title and icon from items and
 * shows it, and unbinding puts back the placeholder and hides it. A click turns the item into a
 * RemoteVideoItemDescription for the listener. getCount and bindControl read items when they are
 * called, so items must hold the data before the menu asks for cells.
 */
package com.bravebex.remote.adapters

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.controls.menus.AnimationPageMenuAdapter
import com.bravebex.common.framework.ParentProvider
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.Utilities
import com.bravebex.pulse.services.data.ResourceModel
import com.bravebex.remote.fragments.OnRemoteVideoClickListener
import com.bravebex.remote.services.data.RemoteVideoItemDescription
import com.bravebex.video.R
import com.bravebex.video.components.ImageLoaderByViewId

class RecommendationVideoMenuAdapter(
        val resourcesManager: ResourcesManager,
        parent: ParentProvider,
        val rowsNumber: Int,
        val columnsNumber: Int,
        val videoClickListener: OnRemoteVideoClickListener
) : AnimationPageMenuAdapter<ViewControl>(parent) {

    /**
     * A plain var with no custom setter, so assigning it triggers nothing here; every position
     * passed to bindControl must be a valid index into the list current at that moment.
     */
    var items: List<ResourceModel> = emptyList()
    /**
     * The loader targets the R.id.icon view in each cell, the same view that unbindControl resets
     * to the placeholder drawable.
     */
    private val imageLoader: ImageLoaderByViewId = ImageLoaderByViewId(resourcesManager, R.id.icon)

    override fun getCount(): Int = items.size

    override fun getColumns(): Int = columnsNumber

    override fun getRows(): Int = rowsNumber

    override fun createControl(width: Float, height: Float): ViewControl {
        return ViewControl(resourcesManager).apply {
            // A centred pivot makes the 1.05 focus scale grow the cell evenly about its middle
            // rather than from a corner.
            setPivot(0.5f,0.5f)
            setFixedSize(width, height)
            setSortIndex(500)
            setDisableWhenTransparent(true)
            // Cells start hidden, bindControl shows them once they are filled, and unbindControl
            // hides them again.
            isVisible = false
            view = LayoutInflater.from(resourcesManager.context).inflate(R.layout.recommendations_video_item, null)
            setOnFocusListener(object : OnControlFocus {
                override fun onControlFocused(control: Control) {
                    control.scale = 1.05f
                }

                override fun onControlUnfocused(control: Control) {
                    control.scale = 1f
                }
            })
        }
    }

    override fun removeControl(control: ViewControl?) {

    }

    override fun bindControl(viewControl: ViewControl?, position: Int, index: Int) {
        // The item is read before the null check, so a position outside items throws even when no
        // control is passed.
        val item = items[position]
        if (viewControl != null) {
            // The listener is replaced on every bind and reads items[position] when the click
            // happens, so if items was reassigned after binding, the click reports whatever now
            // sits at that index.
            viewControl.setOnClickListener(object : OnControlClick{
                override fun click(it: Control) {
                    onListItemClicked(items[position])
                }
            })
            (viewControl.findViewById(R.id.title) as TextView).text = Utilities.fromHtmlToString(item.title)
            imageLoader.requestImage(viewControl, item.icon)
            viewControl.invalidateView()
            viewControl.isVisible = true
        }
    }

    override fun unbindControl(viewControl: ViewControl?) {
        if (viewControl != null) {
            (viewControl.findViewById(R.id.title) as TextView).text = ""
            (viewControl.findViewById(R.id.icon) as ImageView).setImageResource(R.drawable.preview_icon)
            viewControl.invalidateView()
            viewControl.isVisible = false
        }
    }

    /**
     * Title, icon, schemeId and metaTags are carried into the description handed to the listener.
     */
    fun onListItemClicked(item: ResourceModel) {
        val remoteVideo = RemoteVideoItemDescription()
        remoteVideo.title = item.title
        remoteVideo.icon = item.icon
        remoteVideo.schemeId = item.schemeId
        // Meta tags go out twice: as a mutable copy of the list and as a string array in payloads
        // under the key "metaTags".
        remoteVideo.metaTags = item.metaTags.toMutableList()
        remoteVideo.payloads.putStringArray("metaTags", item.metaTags.toTypedArray())
        videoClickListener.onRemoteVideoSelected(remoteVideo)
    }
}
