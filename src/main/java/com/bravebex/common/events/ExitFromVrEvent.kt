/*
 * Event object carrying an integer enter type, with four named type constants.
 */
package com.bravebex.common.events

class ExitFromVrEvent(val enterType: Int) {
    companion object {
        const val VR_TYPE = 10001
        const val FLAT_TYPE = 10002
        const val PERMISSIONS_TYPE = 1003
        const val APPLICATION_TYPE = 1004
    }
}
