/*
 * Gives an image control a shared texture whose bitmap is loaded lazily. Only when the texture
 * reports it is waiting does the listener detach itself and fetch the provider's image on a new
 * thread, so a slow provider does not block the caller.
 */
package com.bravebex.browser.extensions

import com.bravebex.common.components.SharedTexture
import com.bravebex.common.controls.ImageProvider
import com.bravebex.common.controls.ImageWithLabelControl
import kotlin.concurrent.thread

fun ImageWithLabelControl.setImageProvider(imageProvider: ImageProvider) {

    val sharedTexture = SharedTexture()

    sharedTexture.setListener(object : SharedTexture.OnSharedTextureListener {
        override fun onBitmapLoaded(sharedTexture: SharedTexture) {}

        override fun onTextureLoaded(sharedTexture: SharedTexture) {}

        override fun onBitmapWaiting(sharedTexture: SharedTexture) {
            try {
                // The listener is cleared before the thread starts, so a later waiting report from
                // this texture does not start a second load.
                sharedTexture.setListener(null)
                thread {
                    try {
                        sharedTexture.setBitmap(imageProvider.image)
                    } catch (ex: Exception) {
                        // A failing provider only prints its stack trace, and the texture keeps no
                        // bitmap.
                        ex.printStackTrace()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    })

    this.setSharedTexture(sharedTexture)
}
