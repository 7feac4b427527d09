/*
 * Asks for local videos; the matching result event carries this request back whole.
 */
package com.bravebex.video.services.events

class FindLocalVideosRequestEvent(
    val requestIdentity: Int,
    val thumbnailWidth: Int = 512,
    val thumbnailHeight: Int = 384
)
