/*
 * Reports by status code whether a Chromium view was added, removed or failed.
 */
package com.bravebex.browser.events

data class ChromiumResultEvent(val status: Int) {

    companion object {
        const val STATUS_ADDED = 1
        const val STATUS_REMOVED = 2
        const val STATUS_FAILED = 3
    }
}
