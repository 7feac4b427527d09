/*
 * Abstracts running a Runnable on the UI thread behind one method.
 */
package com.bravebex.helpers

interface IUiRoutines {
    fun executeInUiThread(runnable: Runnable)
}
