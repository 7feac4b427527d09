/*
 * Carries a command plus an index, a ShellManager, a width and height and an optional tag, for
 * adding or removing a Chromium view.
 */
package com.bravebex.browser.events

import org.chromium.content_shell.ShellManager

class ChromiumEvent(
        val command: Int,
        val index: Int,
        view: ShellManager,
        val width: Int,
        val height: Int,
        val tag: String? = null
) {

    val view: ShellManager? = view

    /**
     * Command-only form; it sets index, width and height to -1 and tag to null.
     */
    constructor(command: Int, view: ShellManager) : this(command, -1, view, -1, -1, null)
    companion object {
        const val COMMAND_ADD_CHROMIUM = 1
        const val COMMAND_REMOVE = 2
    }
}
