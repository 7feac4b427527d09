/*
 * A paged menu fragment that puts a centered text label over the menu and uses it to show the
 * current load status. The status field selects one of four resource strings, read once at
 * construction, and update() writes that message into the label and chooses its visibility. Page
 * buttons stay hidden until the status is loaded. init() creates the label and calls update(), so
 * update() must not run earlier because the lateinit label would throw.
 */
package com.bravebex.common.fragments.menus

import android.graphics.Color
import com.bravebex.common.R
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.TextboxControl
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.video.fragments.PageMenuFragment

open class LoadingPageMenuFragment<ItemFragment : Control>
(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : PageMenuFragment<ItemFragment>(
        sceneManager,
        resourcesManager,
        soundManager
) {

    /**
     * Full-width label, one unit tall, centered on the fragment; created in init(), not in the
     * constructor.
     */
    protected lateinit var emptyLabel: TextboxControl
    var errorMessage: String?
    var emptyListMessage: String?
    var loadingMessage: String?
    var signInMessage: String?
    var status: Int

    init {
        errorMessage = resourcesManager.getString(R.string.error_loading_menu_items)
        emptyListMessage = resourcesManager.getString(R.string.empty_list_message)
        loadingMessage = resourcesManager.getString(R.string.loading)
        signInMessage = resourcesManager.getString(R.string.no_authorized_error)
        status = STATUS_LOADING
    }

    override fun init() {
        super.init()

        val cx = this.width / 2.0f
        val cy = this.height / 2.0f

        // empty list message
        emptyLabel = TextboxControl()
        emptyLabel.setSize(this.width, 1.0f)
        emptyLabel.setPivot(0.5f, 0.5f)
        emptyLabel.setPosition(cx, cy, 0f)
        emptyLabel.setGravityCenter()
        emptyLabel.setBackgroundColor(Color.TRANSPARENT)
        this.addControl(emptyLabel)

        update()
    }

    /**
     * Returns the menu to its first item and refreshes both the label and the dataset.
     */
    override fun resetDataset() {
        menu.index = 0
        this.update()
    }

    override fun updatePageButtons() {
        if (status == STATUS_LOADED) {
            super.updatePageButtons()
        } else {
            prevButton.setTargetAlpha(0f)
            nextButton.setTargetAlpha(0f)
        }
    }


    /**
     * Callers set status first and then call this. Only the loaded and failed cases set
     * isUpdateButtons.
     */
    open fun update() {
        notifyDatasetChanged()

        when (status) {
            STATUS_LOADED -> {
                emptyLabel.text = emptyListMessage
                isUpdateButtons = true
            }
            STATUS_FAILED -> {
                emptyLabel.text = errorMessage
                isUpdateButtons = true
            }
            STATUS_LOADING -> {
                emptyLabel.text = loadingMessage
            }
            STATUS_NOT_AUTHORIZED -> {
                emptyLabel.text = signInMessage
            }
            else -> emptyLabel.text = loadingMessage
        }
        // When loaded, the label shows only for an empty adapter: a count of 0 gives alpha 1,
        // while a count of 5 or a null adapter hides it. Every other status keeps the message
        // visible.
        emptyLabel.alpha = if (status == STATUS_LOADED) {
            val adapter = adapter
            if (adapter == null || adapter.count != 0) 0f else 1f
        } else {
            1f
        }
    }

    /**
     * Status codes. An unknown value falls to the else branch in update() and shows the loading
     * message.
     */
    companion object {
        val STATUS_LOADING = 0
        val STATUS_LOADED = 1
        val STATUS_FAILED = 2
        val STATUS_NOT_AUTHORIZED = 3
    }
}
