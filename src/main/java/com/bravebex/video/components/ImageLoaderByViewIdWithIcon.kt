/*
 * Shows a loaded bitmap in an ImageView found by viewId after drawing an icon drawable over a copy
 * of it, while placeholder and error drawables are shown unchanged. The icon's bounds are the four
 * proportion fields, set singly or together through setIconProportions, multiplied by the copy's
 * width and height. After either path the control is invalidated and made visible.
 */
package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.framework.ResourcesManager

class ImageLoaderByViewIdWithIcon(
    resourcesManager: ResourcesManager,
    val viewId: Int,
    val iconDrawable: Int
) : PicassoImageLoader(resourcesManager) {
    /**
     * These are fractions of the loaded image's size, measured from its top-left corner. For
     * a 128x128 image, the defaults give bounds (51, 38, 76, 89).
     */
    var iconLeftProportion = 0.4f
    var iconRightProportion = 0.6f
    var iconTopProportion = 0.3f
    var iconBottomProportion = 0.7f

    fun setIconProportions(left: Float, right: Float, top: Float, bottom: Float) {
        iconLeftProportion = left
        iconRightProportion = right
        iconTopProportion = top
        iconBottomProportion = bottom
    }

    override fun setDefaultImageToView(viewControl: ViewControl, image: Drawable) {
        try {
            val imageView: ImageView = viewControl.findViewById(viewId) as ImageView
            imageView.setImageDrawable(image)
        } catch (err: NoSuchFieldError) {
            err.printStackTrace()
        }

        viewControl.invalidateView()
        viewControl.setVisible(true)
    }

    override fun setLoadedImageToView(viewControl: ViewControl, image: Bitmap) {
        // Drawing onto a fresh copy leaves the passed bitmap unchanged; RGB_565 has no alpha
        // channel, which matches the config the base requests from Picasso.
        val b = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(b)
        canvas.drawBitmap(image, 0f, 0f, null)

        try {
            val context = resourcesManager.context
            val icon = ContextCompat.getDrawable(context, iconDrawable)
            if (icon != null) {
                // toInt truncates, so for a width of 100 the defaults place the icon between x 40
                // and 60; the proportions are not clamped or put in order.
                val left = (canvas.width * iconLeftProportion).toInt()
                val top = (canvas.height * iconTopProportion).toInt()
                val right = (canvas.width * iconRightProportion).toInt()
                val bottom = (canvas.height * iconBottomProportion).toInt()

                icon.setBounds(left, top, right, bottom)
            }

            // A null drawable skips both the bounds and the drawing, so the plain copy is shown.
            icon?.draw(canvas)

            val imageView: ImageView = viewControl.findViewById(viewId) as ImageView
            imageView.setImageBitmap(b)
        } catch (err: NoSuchFieldError) {
            err.printStackTrace()
        }

        viewControl.invalidateView()
        viewControl.setVisible(true)
    }
}
