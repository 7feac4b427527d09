/*
 * Shows images in one child view that must be an ImageView, found in the ViewControl by viewId.
 * Decoded bitmaps arrive through setLoadedImageToView and placeholder or error drawables through
 * setDefaultImageToView, both called by the PicassoImageLoader base. Each path then invalidates
 * and shows the control, and this still happens if the lookup throws NoSuchFieldError and no image
 * is set.
 */
package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.framework.ResourcesManager

class ImageLoaderByViewId(
    resourcesManager: ResourcesManager,
    val viewId: Int
) : PicassoImageLoader(resourcesManager) {
    override fun setLoadedImageToView(viewControl: ViewControl, image: Bitmap) {
        try {
            val imageView: ImageView = viewControl.findViewById(viewId) as ImageView
            imageView.setImageBitmap(image)
        } catch (err: NoSuchFieldError) {
            err.printStackTrace()
        }

        viewControl.invalidateView()
        viewControl.setVisible(true)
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
}
