/*
 * Event that reports, through one flag, whether the instance token is ready.
 */
package `in`.bravebex.launcher.events

class InstanceTokenChangedEvent(val isReady: Boolean)
