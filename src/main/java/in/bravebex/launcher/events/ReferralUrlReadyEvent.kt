/*
 * Event that delivers a referral URL string to its subscribers.
 */
package `in`.bravebex.launcher.events

class ReferralUrlReadyEvent(val url: String)
