/*
 * Builds a paged grid menu of video items: a transparent full-size background, a status label, an
 * AbstractPageMenuControl fed by an inner adapter over videoItems, page dots, and left and right
 * arrow buttons. Subclasses supply the grid size, the item control, item loading and click
 * handling, and they change status and videoItems. update() only rewrites the label and raises
 * isUpdateButtons, so the dots and arrows refresh on the next onUpdate() frame. Swipes and arrow
 * clicks both page by moving menu.index by menu.visibleItems.
 */
package `in`.bravebex.remote.fragments

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater

import com.bravebex.common.controls.ButtonControl
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.FrameLayout
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.PageDotsControl
import com.bravebex.common.controls.RectangleControl
import com.bravebex.common.controls.TextboxControl
import com.bravebex.common.controls.menus.AbstractPageMenuControl
import com.bravebex.common.controls.menus.AbstractPageMenuControl.AbstractPageMenuAdapter
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.gestures.TouchpadSwipeDetector.TouchpadSwipeListener
import com.bravebex.common.utils.HLog
import com.bravebex.video.R
import kotlin.math.max

/**
 * ItemFragment is bounded by a nullable item type that accepts ItemDescription, which is why the
 * adapter reaches items through ?. and !!.
 */
abstract class AbstractVideoMenuFragment<ItemDescription, ItemFragment : AbstractVideoItemFragment<in ItemDescription>?>(
  sceneManager: SceneManager,
  resourcesManager: ResourcesManager,
  soundManager: SoundManager
) : FrameLayout(sceneManager, resourcesManager, soundManager) {

    protected lateinit var adapter: AbstractPageMenuAdapter<ItemFragment>
    protected lateinit var background: RectangleControl
    private lateinit var prevButton: ButtonControl
    private lateinit var nextButton: ButtonControl
    private lateinit var pageDotsControl: PageDotsControl
    protected lateinit var emptyLabel: TextboxControl
    /**
     * Decoded in init and recycled in dismiss.
     */
    protected var previewBitmap: Bitmap? = null
    protected var dotsY = 0f
    protected var dotSize = 0.5f
    protected val inflater: LayoutInflater
    protected var cellPadding = 0f
    /**
     * If this is still 0 when init runs, init centres it vertically in the menu area; a nonzero
     * value set before init is kept.
     */
    var arrowsY = 0f
    private val arrowSize = 1.5f
    /**
     * A value of 0 means no arrow click has happened yet. Otherwise it is compared against
     * CHANGE_PAGE_TIMEOUT to drop rapid repeat clicks.
     */
    protected var lastPageChangeTime: Long = 0
    protected var isActive = false
    protected lateinit var menu: AbstractPageMenuControl<ItemFragment>
    /**
     * Raised by update() and cleared by onUpdate(), which then refreshes the dots and arrows.
     */
    protected var isUpdateButtons = false
    /**
     * Holds one of the STATUS_ constants. STATUS_NOT_AUTHORIZED has no branch of its own in
     * update() and falls to the loading text.
     */
    protected var status = 0
    protected var videoItems: List<ItemDescription> = ArrayList()
    /**
     * String resource ids for the label, shown when loading has finished or has failed; subclasses
     * may replace them.
     */
    protected var textEmpty = R.string.result_list_empty
    protected var errorEmpty = R.string.error_loading_video


    override fun init() {
        super.init()
        previewBitmap = BitmapFactory.decodeResource(
          resourcesManager.resources, R.drawable.preview_icon
        )
        val w = width.toFloat()
        val h = height.toFloat()
        val centerX = w / 2
        val offY = 0.4f
        // The top band reserved for the page dots: a 0.4 margin plus the dot size. Example: width
        // 16 and height 9 give off = 0.9, ww = 13, wh = 8.1 and arrowsY = 4.95.
        val off = offY + dotSize
        adapter = createVideoAdapter()
        // Leaves one arrow width free on each side of the grid.
        val ww = w - 2 * arrowSize
        val wh = h - off
        if (arrowsY == 0f) {
            arrowsY = off + wh / 2
        }
        background = ControlsBuilder.createRectangle(
          0f,
          0f,
          0.2f,
          0f,
          0f,
          w,
          h,
          0,
          0,
          false,
          {
              // A tap on the background retries loading only in the failed state. Clickability is
              // also switched in updateVideoPageButtons.
              if (status == STATUS_FAILED) {
                  loadItems()
                  update()
              }
          },
          null
        )
        background.setDisableWhenTransparent(false)
        // The rectangle stays invisible. Disable-when-transparent is turned off above, so it still
        // acts as the retry tap area.
        background.alpha = 0.toFloat()
        addControl(background)

        // Empty text
        emptyLabel = ControlsBuilder.createTextboxControl(
          centerX, arrowsY, 0f, 0.5f, 0.5f, w, 1f, Color.WHITE, 0, ""
        )
        emptyLabel.setGravityCenter()
        addControl(emptyLabel)
        // Screens
        dotsY = off / 2
        val countX = getColumns().toFloat()
        val countY = getRows().toFloat()
        // Padding surrounds every cell, so n columns need n + 1 gaps. Example: ww = 13, 4 columns
        // and padding 0.2 give (13 − 1) / 4 = 3.
        val stepX = (ww - cellPadding * (1 + countX)) / countX
        val stepY = (wh - cellPadding * (1 + countY)) / countY
        menu = AbstractPageMenuControl(
          sceneManager,
          resourcesManager,
          soundManager
        )
        ControlsBuilder.setBaseProperties(
          menu, centerX, off, 0f, 0.5f, 0f, ww, wh - cellPadding
        )
        menu.setItemPadding(cellPadding)
        menu.setCellSize(stepX, stepY)

        menu.setSortIndex(15)
        menu.setAdapter(adapter)
        // A right swipe goes back a page and a left swipe goes forward. Swipes skip the
        // arrow-click timeout. Vertical swipes return false and are not consumed.
        menu.setSwipeListener(object : TouchpadSwipeListener {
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
        pageDotsControl = PageDotsControl()
        ControlsBuilder.setBaseProperties(
          pageDotsControl,
          0f,
          dotsY,
          0f,
          0f,
          0.5f,
          getWidth().toFloat(),
          dotSize
        )
        pageDotsControl.setActiveSprite(resourcesManager.getSprite("dot_active"))
        pageDotsControl.setNormalSprite(resourcesManager.getSprite("dot_inactive"))
        pageDotsControl.setSpace(0.5f)
        pageDotsControl.setSpriteSize(dotSize)
        addControl(pageDotsControl)
        // Both arrows share this handler. The ids 0 and 1 passed to createButton come back through
        // control.uid in actionClick.
        val onClick = OnControlClick { control -> actionClick(control) }
        prevButton = ControlsBuilder.createButton(
          0f,
          arrowsY,
          -0.2f,
          0.0f,
          0.5f,
          arrowSize,
          arrowSize,
          resourcesManager.getSprite("arrow_left_normal"),
          resourcesManager.getSprite("arrow_left_pressed"),
          0,
          onClick
        )
        // The arrows start hidden; updateVideoPageButtons fades them in through setTargetAlpha.
        prevButton.alpha = 0f
        prevButton.setSortIndex(24)
        addControl(prevButton)
        nextButton = ControlsBuilder.createButton(
          w,
          arrowsY,
          -0.2f,
          1.0f,
          0.5f,
          arrowSize,
          arrowSize,
          resourcesManager.getSprite("arrow_right_normal"),
          resourcesManager.getSprite("arrow_right_pressed"),
          1,
          onClick
        )
        nextButton.alpha = 0f
        nextButton.setSortIndex(24)
        addControl(nextButton)
        updateVideoPageButtons()
        updateVideoPagesDots()
        // The dots and buttons were just refreshed directly, so any pending flag is cleared.
        isUpdateButtons = false
    }

    override fun onStart() {
        super.onStart()
        isActive = true
        // Items load only when the list is empty. On a later start the existing list is kept, but
        // the label is still refreshed.
        if (videoItems.isEmpty()) {
            loadItems()
        }
        update()
    }

    override fun onStop() {
        super.onStop()
        isActive = false
    }

    override fun dismiss() {
        try {
            // Guards against recycling a bitmap twice.
            if (previewBitmap != null && previewBitmap?.isRecycled == false) {
                previewBitmap?.recycle()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.dismiss()
    }

    private fun actionClick(control: Control) {
        val id = control.uid.toInt()
        when (id) {
            // Example: a click accepted at t = 1000 ms blocks clicks until after 1500 ms, so a
            // click at 1400 is ignored and one at 1600 pages.
            0 -> if (lastPageChangeTime == 0L || lastPageChangeTime + CHANGE_PAGE_TIMEOUT < System.currentTimeMillis()) {
                prevPage()
                lastPageChangeTime = System.currentTimeMillis()
            }
            1 -> if (lastPageChangeTime == 0L || lastPageChangeTime + CHANGE_PAGE_TIMEOUT < System.currentTimeMillis()) {
                nextPage()
                lastPageChangeTime = System.currentTimeMillis()
            }
        }
    }

    private fun prevPage() {
        val videoIndex = menu.index
        if (videoIndex > 0) {
            // Clamped at 0. Example: index 7 with 6 visible items goes to 1, not −1.
            menu.index = max(0, videoIndex - menu.visibleItems)
            updateVideoPageButtons()
            updateVideoPagesDots()
        }
    }

    private fun nextPage() {
        // Example: with 14 items and 6 visible, index moves 0 → 6 → 12. At 12, 18 < 14 fails, so
        // paging stops.
        if (menu.index + menu.visibleItems < adapter.count) {
            menu.index = menu.index + menu.visibleItems
            updateVideoPageButtons()
            updateVideoPagesDots()
        }
    }

    override fun onUpdate(deltaMs: Long) {
        // The flag is consumed here so the dot and button refresh runs once per update() call.
        if (isUpdateButtons) {
            isUpdateButtons = false
            updateVideoPagesDots()
            updateVideoPageButtons()
        }
        super.onUpdate(deltaMs)
    }

    protected fun update() {
        when (status) {
            STATUS_LOADING -> emptyLabel.text = resourcesManager.getString(R.string.loading)
            STATUS_LOADED -> {
                emptyLabel.text = resourcesManager.getString(textEmpty)
                isUpdateButtons = true
            }
            STATUS_FAILED -> {
                emptyLabel.text = resourcesManager.getString(errorEmpty)
                isUpdateButtons = true
            }
            else -> emptyLabel.text = resourcesManager
              .getString(R.string.loading)
        }
        // The label is hidden only when loading succeeded and produced items. In every other state
        // it shows loading, empty or error text.
        emptyLabel.alpha = if (status == STATUS_LOADED && videoItems.isNotEmpty()) 0f else 1f
    }

    protected fun updateVideoPagesDots() {
        pageDotsControl.setCount(menu.pagesCount)
        pageDotsControl.setIndex(menu.pageIndex)
    }

    protected fun updateVideoPageButtons() {
        val count = adapter.count
        // Arrows show only for a loaded, non-empty list, and each only when a page exists in its
        // direction.
        val normal = status == STATUS_LOADED && count > 0
        val hasPrev = menu.index > 0
        val hasNext = menu.index + menu.visibleItems < count
        prevButton.setTargetAlpha(if (normal && hasPrev) 1f else 0f)
        nextButton.setTargetAlpha(if (normal && hasNext) 1f else 0f)
        background.setClickable(status == STATUS_FAILED)
    }

    protected fun createVideoAdapter(): AbstractPageMenuAdapter<ItemFragment> {
        return object : AbstractPageMenuAdapter<ItemFragment> {
            override fun getCount(): Int {
                return videoItems.size
            }

            /**
             * Each new item gets the cell size and the shared inflater. It starts hidden and is
             * disabled while transparent.
             */
            override fun createControl(width: Float, height: Float): ItemFragment {
                val control = this@AbstractVideoMenuFragment
                  .createItemControl()
                control?.setSize(width, height)
                control?.inflater = inflater
                control?.isVisible = false
                control?.setDisableWhenTransparent(true)
                return control
            }

            override fun bindControl(
              control: ItemFragment, position: Int,
              index: Int
            ) {
                // The click listener reads videoItems at click time using the position captured at
                // bind time.
                control!!.bind(videoItems[position], index)
                control.setOnClickListener {
                    onListItemClicked(videoItems[position])
                }
            }

            override fun getColumns(): Int {
                return this@AbstractVideoMenuFragment.getColumns()
            }

            override fun getRows(): Int {
                return this@AbstractVideoMenuFragment.getRows()
            }

            override fun showControl(
              control: ItemFragment,
              index: Int,
              target_x: Float,
              target_y: Float,
              direction: Int
            ) {
                val cols = getColumns()
                // Example: with 4 columns, index 6 is row 1, column 2.
                val row = index / cols
                val column = index % cols
                control!!.show(target_x, target_y, row, column, index, direction, getColumns())
            }

            override fun hideControl(
              holder: ItemFragment,
              index: Int,
              target_x: Float,
              target_y: Float,
              direction: Int
            ) {
                val cols = getColumns()
                val row = index / cols
                val column = index % cols
                holder!!.hide(target_x, target_y, row, column, index, direction, getColumns())
            }

            override fun unbindControl(control: ItemFragment) {
                control!!.unbind()
            }

            /**
             * Left empty; the adapter does nothing when the menu removes a control.
             */
            override fun removeControl(control: ItemFragment?) {}
        }
    }

    protected abstract fun loadItems()
    abstract fun onListItemClicked(item: ItemDescription)

    abstract fun createItemControl(): ItemFragment
    abstract fun getColumns(): Int

    abstract fun getRows(): Int

    companion object {
        const val STATUS_LOADING = 0
        const val STATUS_LOADED = 1
        const val STATUS_FAILED = 2
        const val STATUS_NOT_AUTHORIZED = 3
        /**
         * The minimum gap, in milliseconds, between accepted arrow clicks. It has a private
         * setter.
         */
        protected var CHANGE_PAGE_TIMEOUT: Long = 500
            private set
        private val TAG = AbstractVideoMenuFragment::class.java.simpleName
    }

    init {
        // Built once from the resources manager's context and handed to every item control in
        // createControl.
        inflater = LayoutInflater.from(resourcesManager.context)
    }
}
