/*
 * Event to open a remote video given uid, title, icon, payload and mode.
 */
package com.bravebex.events

import android.os.Bundle

class OpenRemoteVideoEvent(
    val uid: String,
    val title: String,
    val icon: String,
    val payload: Bundle,
    val mode: Int
)
