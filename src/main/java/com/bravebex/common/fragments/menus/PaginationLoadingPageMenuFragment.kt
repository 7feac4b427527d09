/*
 * Extends the loading menu with page-by-page fetching. It keeps the items loaded so far, the count
 * requested but not yet delivered, and a caller-set totalSize, and asks a listener for further
 * pages as the user moves forward. nextPage shifts the menu window and shows the loading status if
 * the window runs past loaded items. It then requests the next page when isNeedRequest holds, and
 * addItems places each delivered page by its offset. With paginationEnabled false, navigation,
 * dots and buttons use the base behavior.
 */
package com.bravebex.common.fragments.menus

import com.bravebex.common.controls.Control
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.utils.HLog

open class PaginationLoadingPageMenuFragment<Item, ItemFragment : Control> (
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : LoadingPageMenuFragment<ItemFragment>(sceneManager, resourcesManager, soundManager) {

    companion object {
        private val TAG = PaginationLoadingPageMenuFragment::class.java.simpleName
    }

    var items = arrayListOf<Item>()

    /**
     * Items asked for but not yet delivered. requestItems increases it and addItems decreases it.
     */
    private var requestedSize = 0
    var totalSize = 0

    var paginationEnabled = true

    var indexPage = 1
    private var pageSize = 45
    var listener: onRequestItemsListener? = null

    interface onRequestItemsListener {
        fun onRequestItems(pageIndex: Int, count: Int)
    }

    override fun nextPage() {
        if (paginationEnabled) {
            if (HLog.isAvailable()) {
                HLog.d(TAG, "total size = $totalSize")
                HLog.d(TAG, "requested size = $requestedSize")
                HLog.d(TAG, "items size = ${items.size}")
                HLog.d(TAG, "menu page index = ${menu.pageIndex}")
                HLog.d(TAG, "menu page count = ${menu.pagesCount}")
            }
            // Moves only if the next window starts below totalSize. For example, index 0 with 9
            // visible and a total of 20 moves to 9.
            if (menu.index + menu.visibleItems < totalSize) {
                menu.index += menu.visibleItems
                updatePageButtons()
                updatePagesDots()
                // The window passed the loaded items, so the fragment shows the loading status and
                // hides next until data arrives.
                if (menu.index >= adapter?.count ?: 0) {
                    status = LoadingPageMenuFragment.STATUS_LOADING
                    update()
                    nextButton.setTargetAlpha(0f)
                }

            }
            // This check runs even when the window did not move.
            if (isNeedRequest) {
                indexPage++
                requestItems(indexPage, pageSize)
            }
        } else {
            super.nextPage()
        }
    }

    override fun prevPage() {
        super.prevPage()

        // Stepping back from a window that was still loading restores the loaded status and the
        // next button.
        if (paginationEnabled && status == LoadingPageMenuFragment.STATUS_LOADING) {
            status = LoadingPageMenuFragment.STATUS_LOADED
            update()
            nextButton.setTargetAlpha(1f)
        }
    }

    override fun updatePagesDots() {
        if (paginationEnabled) {
            pageDotsControl.setCount(
                    if (paginationEnabled) {
                        // Dots come from totalSize, not from loaded items. A total of 100 with 3
                        // rows and 3 columns gives ceil(100/9) = 12.
                        Math.ceil(totalSize.toDouble() / ((adapter?.rows ?: 1) * (adapter?.columns ?: 1))).toInt()
                    } else {
                        menu.pagesCount
                    })
            pageDotsControl.setIndex(menu.pageIndex)
        } else {
            super.updatePagesDots()
        }
    }

    override fun updatePageButtons() {
        if (paginationEnabled) {
            val count: Int = adapter?.count ?: 0
            val hasItems = count > 0

            run {
                prevButton.setTargetAlpha(if (hasItems && menu.index > 0) 1f else 0f)

                // Next hides when nothing is loaded, or when the window reaches the loaded end and
                // nothing is left to request.
                nextButton.setTargetAlpha(
                        if (!hasItems ||
                                menu.index + menu.visibleItems >= count &&
                                restItemsSize() <= 0) 0f else 1f
                )
            }
        } else {
            super.updatePageButtons()
        }
    }

    fun addItems(pageIndex: Int, items: List<Item>) {
        // Subtracts the delivered count, which can differ from the count requested.
        requestedSize -= items.size
        for ((i,item) in items.withIndex()) {
            // Page 2 with a page size of 45 puts item 0 at position 45. The add branch needs
            // paginationIndex ≤ items.size, otherwise ArrayList.add throws.
            val paginationIndex: Int = (pageIndex -1) * pageSize + i
            if (this.items.size > paginationIndex) {
                //if item exists then replace
                this.items[paginationIndex] = item
            } else {
                this.items.add(paginationIndex, item)
            }
        }
    }

    fun requestWithPageIndex(pageIndex: Int) {
        // With pagination off, indexPage stays 1, yet the request still uses the given pageIndex.
        indexPage = if (paginationEnabled) pageIndex else 1
        status = LoadingPageMenuFragment.STATUS_LOADING
        requestItems(pageIndex, pageSize)
    }

    fun setPageSize(size: Int) {
        if (pageSize != size) {
            pageSize = size
            // On page 1 a size change only updates pageSize; past page 1 it clears the data and
            // re-requests the current page.
            if (indexPage != 1) {
                clear()
                requestWithPageIndex(indexPage)
            }
        }
    }

    fun clear() {
        totalSize = 0
        requestedSize = 0
        indexPage = 1
        items = arrayListOf()
    }

    /**
     * True when items remain and fewer menu pages are left than one request fills. With a page
     * size of 45 and a 3×3 grid, 45/9 = 5, so 10 pages at index 6 leaves 4, which is under 5 and
     * triggers a request.
     */
    val isNeedRequest: Boolean
        get() = restItemsSize() > 0 &&
                menu.pagesCount - menu.pageIndex < pageSize / ((adapter?.rows ?: 1) * (adapter?.columns ?: 1))

    /**
     * Total minus items requested or loaded, floored at 0. For example, 100 − (45 + 45) = 10.
     */
    private fun restItemsSize(): Int {
        return Math.max(0, totalSize - (requestedSize + items.size))
    }

    private fun requestItems(pageIndex: Int, count: Int) {
        // Counted before the listener call, so restItemsSize includes it at once.
        requestedSize += count
        listener?.onRequestItems(pageIndex, count)
    }
}
