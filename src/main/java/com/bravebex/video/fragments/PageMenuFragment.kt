/*
 * Shows a paged menu with a row of page dots at the top, the item grid below it, and left and
 * right arrow buttons at the sides. `init` lays these out from the size-tuning fields and
 * `adapter`, which must be set first. Arrow clicks and horizontal swipes move the menu's index by
 * one page of visible items. After each move, the arrows fade in or out and the dots are synced.
 * Arrow clicks share `lastPageChangeTime` as a throttle, and `isUpdateButtons` asks the next
 * `onUpdate` to do one deferred refresh.
 */
package com.bravebex.video.fragments

import android.graphics.RectF

import com.bravebex.common.controls.ButtonControl
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.FrameLayout
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.PageDotsControl
import com.bravebex.common.controls.menus.AbstractPageMenuControl
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.gestures.TouchpadSwipeDetector
import com.bravebex.common.utils.HLog

open class PageMenuFragment<ItemFragment : Control> constructor(
    sceneManager: SceneManager,
    resourcesManager: ResourcesManager,
    soundManager: SoundManager) : FrameLayout(sceneManager, resourcesManager, soundManager) {

    companion object {

        /**
         * Minimum milliseconds between page changes made by arrow clicks; swipes are not throttled
         * by it.
         */
        protected var CHANGE_PAGE_TIMEOUT = 500L
        private val TAG = PageMenuFragment::class.java.simpleName
    }

    protected lateinit var nextButton: ButtonControl
    protected lateinit var prevButton: ButtonControl
    protected lateinit var pageDotsControl: PageDotsControl
    protected var menuPadding: RectF = RectF()
    /**
     * When set, the next `onUpdate` refreshes the dots and buttons once and clears it; `init`
     * clears it too.
     */
    protected var isUpdateButtons: Boolean = false

    /**
     * Zero means no arrow click has changed the page yet, so the first click always passes the
     * throttle.
     */
    protected var lastPageChangeTime: Long = 0

    /**
     * Created on first access, so `setCellSize` and the cell size getters work before `init` runs.
     */
    val menu: AbstractPageMenuControl<ItemFragment> by lazy {
        AbstractPageMenuControl<ItemFragment>(sceneManager, resourcesManager, soundManager)
    }

    /**
     * Used as the arrow buttons' uids and matched against `control.uid` in `actionClick`.
     */
    private var ID_ARROW_LEFT = 0
    private val ID_ARROW_RIGHT = 1

    open var adapter: AbstractPageMenuControl.AbstractPageMenuAdapter<ItemFragment>? = null
    /**
     * These sizing fields are read only in `init`, so changing them later has no effect on the
     * layout.
     */
    var dotSize = 0.5f
    var dotsY = 1f
    var arrowSize = 1.8f
    var arrowXOffset = 1f
    var arrowYOffset = 0f
    var itemPadding = 0.5f

    val menuCellWidth: Float
        get() = menu.cellWidth

    val menuCellHeight: Float
        get() = menu.cellHeight

    fun setCellSize(width: Float, height: Float) {
        menu.setCellSize(width, height)
    }

    fun setMenuPadding(left: Float, top: Float, right: Float, bottom: Float) {
        menuPadding.set(left, top, right, bottom)
    }

    fun updateControls() {
        updatePageButtons()
        updatePagesDots()
    }

    fun getMenuHeight(): Float {
        return menu.height
    }

    fun getMenuWidth(): Float {
        return menu.width
    }

    open fun resetDataset() {
        // Returns to the first item before the dataset refresh, so the dots and arrows reflect
        // page one.
        menu.setIndex(0)
        notifyDatasetChanged()
    }

    open fun notifyDatasetChanged() {
        menu.notifyDataSetChanged()
        updateControls()
    }

    override fun init() {
        super.init()

        val width = width
        val height = height

        // Example with width 20, arrowSize 1.8, arrowXOffset 1 and zero padding: arrowAreaWidth is
        // 2.8, menuLeft is 2.8 and menuWidth is 20 − 2.8 − 2.8 = 14.4.
        val cy = height / 2f
        val arrowAreaWidth = arrowSize + arrowXOffset
        val menuLeft = arrowAreaWidth + menuPadding.left
        val menuWidth = width - menuLeft - menuPadding.right - arrowAreaWidth

        pageDotsControl = PageDotsControl()
        ControlsBuilder.setBaseProperties(pageDotsControl, menuLeft, dotsY, 0f, 0f,
                0.5f, menuWidth, dotSize
        )
        pageDotsControl.setActiveSprite(resourcesManager.getSprite("dot_active"))
        pageDotsControl.setNormalSprite(resourcesManager.getSprite("dot_inactive"))
        pageDotsControl.setSpace(0.5f)
        pageDotsControl.setSpriteSize(dotSize)
        addControl(pageDotsControl)

        // The menu's top depends on the dots' bottom edge, so the dots must be positioned before
        // this line.
        val menuTop = pageDotsControl.bottom + menuPadding.top
        val menuHeight = height - menuTop - menuPadding.bottom

        ControlsBuilder.setBaseProperties(menu,
            menuLeft, menuTop, 0f, 0f,
            0f, menuWidth, menuHeight)

        menu.setItemPadding(itemPadding)
        // Throws if no adapter was assigned before `init`.
        menu.setAdapter(adapter!!)
        menu.setSwipeListener(object : TouchpadSwipeDetector.TouchpadSwipeListener {
            // A right swipe goes to the previous page and a left swipe to the next one; vertical
            // swipes return false and stay unhandled.
            override fun onSwipeRight(): Boolean {
                HLog.d(TAG, "onSwipeRight")
                prevPage()
                return true
            }

            override fun onSwipeLeft(): Boolean {
                HLog.d(TAG, "onSwipeLeft")
                nextPage()
                return true
            }

            override fun onSwipeUp(): Boolean {
                return false
            }

            override fun onSwipeDown(): Boolean {
                return false
            }
        })

        addControl(menu)

        // Centred inside the left arrow area; with the defaults its x is 1.8 / 2 + 1 = 1.9.
        prevButton = ControlsBuilder.createButton(arrowSize / 2 + arrowXOffset, cy + arrowYOffset, -1f,
                0.5f, 0.5f, arrowSize, arrowSize,
                resourcesManager.getSprite("arrow_left_normal"),
                resourcesManager.getSprite("arrow_left_pressed"), ID_ARROW_LEFT,
                object : OnControlClick {
                    override fun click(control: Control) {
                        actionClick(control)
                    }
                }
        )

        // Starts hidden; `updatePageButtons` below sets the target alpha it moves toward.
        prevButton.alpha = 0f
        addControl(prevButton)

        nextButton = ControlsBuilder.createButton(width - arrowSize / 2 - arrowXOffset,
                cy + arrowYOffset, -1f, 0.5f, 0.5f, arrowSize, arrowSize,
                resourcesManager.getSprite("arrow_right_normal"),
                resourcesManager.getSprite("arrow_right_pressed"), ID_ARROW_RIGHT,
                object : OnControlClick {
                    override fun click(control: Control) {
                        actionClick(control)
                    }
                }
        )

        nextButton.alpha = 0f
        addControl(nextButton)

        updatePageButtons()
        updatePagesDots()

        isUpdateButtons = false
    }

    /**
     * Example: after a change at t = 1000 with a 500 ms timeout, a click at 1400 is ignored and
     * one at 1501 is accepted, because the check is strictly greater than 1500.
     */
    private fun actionClick(control: Control) {
        val id = control.uid.toInt()
        if (id == ID_ARROW_LEFT) {
            if (lastPageChangeTime == 0L || lastPageChangeTime + CHANGE_PAGE_TIMEOUT < System.currentTimeMillis()) {
                prevPage()
                lastPageChangeTime = System.currentTimeMillis()
            }
        } else if (id == ID_ARROW_RIGHT) {
            if (lastPageChangeTime == 0L || lastPageChangeTime + CHANGE_PAGE_TIMEOUT < System.currentTimeMillis()) {
                nextPage()
                lastPageChangeTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Steps back one page, clamped at zero; for example, index 3 with 4 visible items goes to 0.
     */
    protected open fun prevPage() {
        val index = menu.getIndex()
        if (index > 0) {
            menu.setIndex(Math.max(0, index - menu.getVisibleItems()))
            updatePageButtons()
            updatePagesDots()
        }
    }

    /**
     * Advances only while items lie past the current page. With 10 items and 4 visible, the index
     * goes 0 → 4 → 8 and then stops, because 8 + 4 is not below 10.
     */
    protected open fun nextPage() {
        val index = menu.getIndex()
        if (index + menu.getVisibleItems() < (adapter?.count ?: 0)) {
            menu.setIndex(menu.getIndex() + menu.getVisibleItems())
            updatePageButtons()
            updatePagesDots()
        }
    }

    override fun onUpdate(timeMs: Long) {
        if (isUpdateButtons) {
            isUpdateButtons = false
            updatePagesDots()
            updatePageButtons()
        }

        super.onUpdate(timeMs)
    }

    protected open fun updatePagesDots() {
        pageDotsControl.count = menu.getPagesCount()
        pageDotsControl.index = menu.getPageIndex()
    }

    /**
     * The previous arrow shows when the index is past zero, and the next arrow shows when items
     * remain beyond the visible ones; both hide for an empty or missing adapter.
     */
    protected open fun updatePageButtons() {
        val count = adapter?.count ?: 0
        val isShownButtons = count > 0

        HLog.d(TAG, "updatePageButtons: " + isShownButtons + "  count: " + count)

        prevButton.setTargetAlpha(if (isShownButtons && menu.getIndex() > 0)
            1f
        else
            0f)
        nextButton.setTargetAlpha(if (isShownButtons && menu.getIndex() + menu.getVisibleItems() < count)
            1f
        else
            0f)
    }
}
