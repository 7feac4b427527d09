/*
 * Event object holding only an integer enter type and no constants.
 */
package com.bravebex.common.events

class ShowExitFromVrEvent(val enterType: Int)
