/*
 * Fetches resized previews from a URL string or a file through Picasso and hands them to subclass
 * methods that put them into a ViewControl. Each request makes a Target and posts the Picasso call
 * to the main thread, where the view's previous target is replaced and loads tagged with that view
 * are cancelled; the Target posts its result back there, wrapped in safe. pendingTargets and
 * viewTargets keep the targets referenced, since Picasso holds them only weakly, until they
 * finish, are replaced or dismiss clears them.
 */
package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.utils.HLog
import com.bravebex.video.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File

abstract class PicassoImageLoader(
    val resourcesManager: ResourcesManager
) {
    private val picasso = Picasso.with(resourcesManager.context)
    private val handler = Handler(Looper.getMainLooper())
    private val pendingTargets = HashSet<Target>()
    /** The latest target requested for each view, touched only on the main thread. */
    private val viewTargets = HashMap<ViewControl, Target>()
    /**
     * These are read when the posted load runs; with centerInside a 640x480 source becomes 128x96
     * under the defaults.
     */
    var previewWidth = 128
    var previewHeight = 128
    var defaultImageResourceId: Int = R.drawable.preview_icon

    protected abstract fun setLoadedImageToView(viewControl: ViewControl, image: Bitmap)
    protected abstract fun setDefaultImageToView(viewControl: ViewControl, image: Drawable)

    /**
     * Logs and swallows any Exception from action, so a failing subclass method cannot escape a
     * posted runnable; Errors still propagate.
     */
    fun safe(action: () -> Unit) {
        try {
            action()
        } catch (err: Exception) {
            err.printStackTrace()
            err.message?.also {
                HLog.e(it)
            }
        }
    }

    private fun createTarget(viewControl: ViewControl): Target {
        return object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                handler.post {
                    safe {
                            if (placeHolderDrawable != null) {
                                setDefaultImageToView(viewControl, placeHolderDrawable)
                            }
                    }
                }
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                pendingTargets.remove(this)
                // The identity check leaves the entry alone when a newer target for the same view
                // has already replaced this one.
                if (viewTargets[viewControl] === this) viewTargets.remove(viewControl)
                handler.post {
                    safe {
                        if (errorDrawable != null) {
                            setDefaultImageToView(viewControl, errorDrawable)
                        }
                    }
                }
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                pendingTargets.remove(this)
                if (viewTargets[viewControl] === this) viewTargets.remove(viewControl)
                handler.post {
                    safe {
                            if (bitmap != null) {
                                setLoadedImageToView(viewControl, bitmap)
                            }
                    }
                }
            }
        }
    }

    fun requestImage(viewControl: ViewControl, url: String?) {
        // Characters at or below space, such as tabs and newlines, are trimmed, so a
        // whitespace-only URL counts as empty.
        val trimmedUrl = url.orEmpty().trim { it <= ' ' }

        // A null, empty or unparsable URL falls through to the default drawable, which is set
        // synchronously on the calling thread.
        if (!TextUtils.isEmpty(trimmedUrl)) {
            val pictureTarget = createTarget(viewControl)

            try {
                val uri = Uri.parse(trimmedUrl)
                pendingTargets.add(pictureTarget)

                handler.post {
                    replaceTarget(viewControl, pictureTarget)
                    // Cancelling by the view's tag drops an earlier request for this view, so an
                    // older image cannot land after the newer one.
                    picasso.cancelTag(viewControl)
                    picasso.load(uri)
                        .placeholder(defaultImageResourceId)
                        .error(defaultImageResourceId)
                        .centerInside()
                        .resize(previewWidth, previewHeight)
                        .noFade()
                        .config(Bitmap.Config.RGB_565)
                        .tag(viewControl)
                        .into(pictureTarget)
                }
                // Returning here keeps the default drawable below from being set over the pending
                // load.
                return
            } catch (err: Exception) {
                HLog.e(err)
            }
        }

        try {
            val icon = ContextCompat.getDrawable(resourcesManager.context, defaultImageResourceId)
            if (icon != null) {
                setDefaultImageToView(viewControl, icon)
            }
        } catch (ex: Exception) {
            HLog.e(ex)
        }
    }

    fun requestImage(
        viewControl: ViewControl,
        file: File
    ) {
        // Unlike the URL variant, nothing is checked first; a missing or unreadable file reaches
        // the view as Picasso's error drawable.
        val pictureTarget = createTarget(viewControl)
        pendingTargets.add(pictureTarget)

        handler.post {
            replaceTarget(viewControl, pictureTarget)
            picasso.cancelTag(viewControl)
            picasso.load(file)
                .placeholder(defaultImageResourceId)
                .error(defaultImageResourceId)
                .centerInside()
                .resize(previewWidth, previewHeight)
                .noFade()
                .config(Bitmap.Config.RGB_565)
                .tag(viewControl)
                .into(pictureTarget)
        }
    }

    /**
     * Only drops the loader's references; it does not call cancelTag, so it does not cancel loads
     * itself.
     */
    fun dismiss() {
        pendingTargets.clear()
        viewTargets.clear()
    }

    /**
     * put returns the view's previous target, which is dropped from pendingTargets because its
     * result is no longer wanted.
     */
    private fun replaceTarget(viewControl: ViewControl, target: Target) {
        viewTargets.put(viewControl, target)?.also { pendingTargets.remove(it) }
    }
}
