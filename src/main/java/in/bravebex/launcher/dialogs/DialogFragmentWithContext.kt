/*
 * Base dialog fragment that gives subclasses a non-null Context and argument Bundle, and throws
 * IllegalStateException when no context is attached.
 */
package `in`.bravebex.launcher.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment

abstract class DialogFragmentWithContext : DialogFragment() {
    /**
     * With no arguments set this returns an empty Bundle, so getInt gives 0 and getString gives
     * null.
     */
    val argumentsOrBundle: Bundle
        get() = arguments ?: Bundle()

    final override fun onCreateDialog(savedInstanceState: Bundle?) =
            context?.let { onCreateDialog(savedInstanceState, it) }
                    ?: throw IllegalStateException("DialogFragmentWithContext $this hasn't context")

    abstract fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog
}
