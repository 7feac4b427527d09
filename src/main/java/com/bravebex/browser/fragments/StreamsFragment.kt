/*
 * Shows a one-column paged menu of up to nine recent streams, each cell a view control inflated
 * from a simple button layout, with its list index stored as its uid. The streams list is the only
 * state. addOrReplace and addIfNew update it, keep the newest entry last, drop the oldest past the
 * cap and notify the menu. click maps a control's uid back into the list and passes that item to
 * listener, if one is set.
 */
package com.bravebex.browser.fragments

import com.bravebex.common.controls.Control
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.controls.menus.AbstractPageMenuControl
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import `in`.bravebex.browser.R
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView

class StreamsFragment(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : AbstractPageMenuControl<ViewControl>(sceneManager, resourcesManager, soundManager), OnControlClick {

    private val streams = arrayListOf<StreamItem>()
    /**
     * Also returned as the menu's row count, with a single column.
     */
    private val maxItemsCount = 9
    var listener: StreamClickListener? = null

    override fun init() {
        super.init()
        setItemPadding(0.1f)
        adapter = createAdapter()
        setAutoCellSize()
    }

    override fun updateSize() {
        super.updateSize()
        // Cell size is recomputed for the new size before the data set is invalidated.
        setAutoCellSize()
        notifyDataSetInvalidated()
    }

    private fun createAdapter() = object : AbstractPageMenuAdapter<ViewControl> {
        override fun bindControl(control: ViewControl, position: Int, index: Int) {
            val titleView = control.findViewById(R.id.title) as TextView
            titleView.text = streams[index].title
            titleView.maxLines = 2
            titleView.gravity = Gravity.CENTER
            // uid stores the list index so that click can find the item again.
            control.uid = index.toLong()
            control.invalidateView()
        }

        override fun unbindControl(control: ViewControl) {
            (control.findViewById(R.id.title) as TextView).text = ""
            control.invalidateView()
        }

        override fun getCount() = streams.size

        override fun getRows() = maxItemsCount

        override fun getColumns() = 1

        override fun showControl(control: ViewControl, index: Int, target_x: Float, target_y: Float, direction: Int) {
            control.alpha = 1f
        }

        override fun hideControl(control: ViewControl, index: Int, target_x: Float, target_y: Float, direction: Int) {
            control.alpha = 0f
        }

        override fun removeControl(control: ViewControl) {
        }

        override fun createControl(width: Float, height: Float) =
            ViewControl(resourcesManager).apply {
                ControlsBuilder.setBaseProperties(
                        this,
                        0f, 0f, 0f,
                        0.5f, 0.5f,
                        width, height
                )
                setFixedSize(width, height)
                setOnFocusListener(object : OnControlFocus {
                    override fun onControlFocused(control: Control) {
                        // Focus is shown through the pressed state, and the check skips the redraw
                        // when that state is already set.
                        if (!isPressed) {
                            isPressed = true
                            invalidateView()
                        }
                    }

                    override fun onControlUnfocused(control: Control) {
                        if (isPressed) {
                            isPressed = false
                            invalidateView()
                        }
                    }

                })
                view = LayoutInflater
                        .from(this@StreamsFragment.resourcesManager.context)
                        .inflate(R.layout.simple_button, null)

                // Every cell sends its clicks to this fragment's click.
                setOnClickListener(this@StreamsFragment)
            }

    }

    override fun click(control: Control) {
        listener?.let {
            val index = control.uid.toInt()
            val count = streams.size
            // A uid can outlive a shrinking list, so the index is range-checked before it is read.
            if (index >= 0 && count > index) {
                with(streams[index]) {
                    it.onStreamClicked(url, title, schemeId)
                }
            }
        }
    }

    fun addOrReplace(
            url: String,
            title: String,
            schemeId: String?
    ) {

        val item = StreamItem(url, title, schemeId)
        var i = 0
        // i advances only on a non-match, because removeAt shifts the next item into slot i; this
        // removes every earlier entry with the same url. Example: adding b to [a,b,c] removes b to
        // give [a,c], then appends it to give [a,c,b].
        while (i < streams.size) {
            if (streams[i].url == url) {
                // A match that is already last is replaced in place, and the method returns
                // without appending or trimming.
                if (i != streams.size - 1) {
                    streams.removeAt(i)
                } else {
                    if (streams[i] != item) {
                        streams[i] = item
                        notifyDataSetChanged()
                    }
                    return
                }
            } else {
                i++
            }
        }

        streams.add(item)

        // Past the cap the oldest entry at index 0 is dropped, so a tenth item removes the first
        // one.
        if (streams.size > maxItemsCount) {
            streams.removeAt(0)
        }

        notifyDataSetChanged()
    }

    fun addIfNew(
            url: String,
            title: String,
            schemeId: String?
    ): Boolean {
        // An existing url is moved to the end with its old title and schemeId kept, and the method
        // returns false. Only a new url is appended and trimmed to the cap, and then it returns
        // true.
        val existedItem = streams.firstOrNull { it.url == url }
        return if (existedItem != null) {
            streams.remove(existedItem)
            streams.add(existedItem)
            notifyDataSetChanged()
            false
        } else {
            streams.add(StreamItem(url, title, schemeId))
            if (streams.size > maxItemsCount) {
                streams.removeAt(0)
            }

            notifyDataSetChanged()
            true
        }
    }

    /**
     * One list entry; url is the only field the fragment matches on.
     */
    inner class StreamItem(
            var url: String,
            var title: String,
            var schemeId: String?
    )

    interface StreamClickListener {
        fun onStreamClicked(url: String, title: String, schemeId: String?)
    }
}
