/*
 * Event carrying a tracked action value, with an empty Bundle as the default.
 */
package com.bravebex.events

import android.os.Bundle

data class ActionTrackerEvent(
    val value: String,
    val bundle: Bundle? = Bundle.EMPTY
)
