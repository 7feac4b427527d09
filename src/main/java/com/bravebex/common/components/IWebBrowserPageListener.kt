/*
 * Callback for a browser page that reports a change of URL.
 */
package com.bravebex.common.components

interface IWebBrowserPageListener {
    fun onPageChangedEvent(url: String)
}
