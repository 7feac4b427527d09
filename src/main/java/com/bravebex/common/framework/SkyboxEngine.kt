/*
 * Shows a skybox through a SkyboxControl and loads its left and, for stereo items, right images on
 * background threads, either from app resources or from URLs backed by a disk cache. setSkybox
 * starts a thread that, under lock, replaces the running fetch and either fades the control out or
 * starts refreshCurrentSkybox. refreshCurrentSkybox registers a new fetch thread in updateThread.
 * A fetch publishes bitmaps only while updateThread is still that same thread, so an older fetch
 * drops its result once it has been replaced. The textures defer deletion until their next
 * getTextureId call and record whether a texture id was actually produced.
 */
package com.bravebex.common.framework

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.ValueCallback

import com.bravebex.common.R
import com.bravebex.common.components.SharedTexture
import com.bravebex.common.components.SkyboxItem
import com.bravebex.common.controls.SkyboxControl
import com.bravebex.common.framework.engine.GlEngine
import com.bravebex.common.utils.HLog

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Locale

import kotlin.concurrent.thread

class SkyboxEngine(
    val sceneManager: SceneManager
) {
    /**
     * The only assignment is in setSkybox, with a non-null item; a null request fades the control
     * out and leaves this value unchanged.
     */
    var skybox: SkyboxItem? = null
        private set
    /**
     * Must be assigned before any fetch runs; otherwise the access throws inside the fetch thread,
     * where the exception is caught and logged.
     */
    lateinit var resourceManager: ResourcesManager
    /**
     * The fetch thread currently allowed to publish textures; fetches compare it with
     * Thread.currentThread() by identity, so replacing or nulling it makes an older fetch give up.
     */
    private var updateThread: Thread? = null
    /**
     * Minimum number of milliseconds between progress notifications during a download.
     */
    var loadingNotificationTimeStep = 6000
    /**
     * Guards the handoff of updateThread in setSkybox against each fetch's check-then-write of
     * bitmaps.
     */
    private val lock = Object()
    var skyboxControl: SkyboxControl? = null
    private val skyboxLeftTexture = CustomSharedTexture()
    private val skyboxRightTexture = CustomSharedTexture()
    var parentProvider: ParentProvider? = null
    /**
     * Alpha the control fades to once the required textures are set.
     */
    var skyboxTargetAlpha = .6f

    fun onDrawEye(
        glEngine: GlEngine,
        view: FloatArray,
        headView: FloatArray,
        perspective: FloatArray,
        eye: Int
    ) {
        // Nothing is drawn until createSkybox has built the control.
        skyboxControl?.onDraw(glEngine, view, headView, perspective, eye)
    }

    fun createSkybox() {
        // Built once and reused; it shares both textures, so the bitmaps that fetch threads
        // publish are what it draws.
        if (skyboxControl == null) {
            skyboxControl = SkyboxControl().apply {
                ControlsBuilder.setBaseProperties(this, 0f, 0f, 0f, .5f, .5f, .5f, 200f, 200f, 200f)
                setSharedTexture(skyboxLeftTexture, skyboxRightTexture)
                parent = parentProvider
                init()
            }
        }
    }

    fun dismiss() {
        // Clearing updateThread makes an in-flight fetch fail its next current-thread check, so it
        // does not repopulate the textures deleted below.
        updateThread?.interrupt()
        updateThread = null
        skyboxControl?.dismiss()
        skyboxControl = null
        skyboxLeftTexture.deleteTexture()
        skyboxRightTexture.deleteTexture()
        // SharedTexture.deleteTexture cannot see these subclass flags, so they are reset here and
        // texturesLoaded reports false afterwards.
        skyboxLeftTexture.loadedTexture = false
        skyboxRightTexture.loadedTexture = false
    }

    /**
     * Always returns true; the work runs on a new thread, so the caller never waits on the lock.
     */
    fun setSkybox(skyboxItem: SkyboxItem?): Boolean {
        createSkybox()
        thread {
            synchronized(lock) {
                val previous = updateThread
                if (previous != null && previous.isAlive && !previous.isInterrupted) {
                    previous.interrupt()
                }
                // Cleared before refreshing so refreshCurrentSkybox does not treat the old fetch
                // as running and refuse, and so that fetch's next setIfCurrent or progress check
                // throws even if it ignores the interrupt.
                updateThread = null
                skyboxControl?.apply {
                    // Reloads when the item changed, or when the same item is requested but a
                    // required texture never produced an id, for example after dismiss or a failed
                    // download; otherwise only the fade target is reset.
                    if (skybox != skyboxItem || skybox != null && !texturesLoaded(skybox!!)) {
                        if (skyboxItem == null) {
                            targetAlpha = 0f
                        } else {
                            skybox = skyboxItem
                            refreshCurrentSkybox()
                        }
                    } else {
                        // Same item already loaded: show it at skyboxTargetAlpha, or stay hidden
                        // when there is none.
                        targetAlpha = if (skybox == null) {
                            0f
                        } else {
                            skyboxTargetAlpha
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * loadedTexture becomes true only after getTextureId returns a positive id, so this reports
     * textures that were actually created, not ones merely handed a bitmap.
     */
    private fun texturesLoaded(skybox: SkyboxItem): Boolean {
        return skyboxLeftTexture.loadedTexture && (!skybox.isStereo || skyboxRightTexture.loadedTexture)
    }

    /**
     * Returns false and does nothing while a live, uninterrupted fetch exists; otherwise returns
     * true, even when there is no control or item and nothing starts.
     */
    fun refreshCurrentSkybox(): Boolean {
        val running = updateThread
        if (running != null && running.isAlive && !running.isInterrupted) {
            return false
        }
        val control = skyboxControl
        val theSkyboxItem = skybox
        if (control != null && theSkyboxItem != null) {
            control.setStereo(theSkyboxItem.isStereo)
            val fetchThread = Thread {
                try {
                    // Null bitmaps flag both textures for deletion on their next getTextureId, so
                    // the old image is dropped while the new one loads.
                    skyboxLeftTexture.setBitmap(null)
                    skyboxRightTexture.setBitmap(null)
                    if (theSkyboxItem.isRemote) {
                        fetchRemotelySkybox(theSkyboxItem)
                    } else {
                        fetchSkyboxFromResources(theSkyboxItem)
                    }
                } catch (e: Exception) {
                    HLog.e(TAG, e)
                } catch (e: OutOfMemoryError) {
                    // The error is swallowed so the thread ends normally and still reaches the
                    // updateThread cleanup below.
                    System.gc()
                }
                // Clears only its own registration; a newer fetch that has already replaced it
                // stays registered.
                if (updateThread === Thread.currentThread()) {
                    updateThread = null
                }
            }
            // Registered before start, so the new thread already counts as current at its first
            // check.
            updateThread = fetchThread
            fetchThread.start()
        }
        return true
    }

    /**
     * When every needed image is cached, it reads them with no progress notices; otherwise it
     * downloads left, then right for stereo. An InterruptedException means this fetch was
     * replaced, so it returns without a fade or a failure notice.
     */
    private fun fetchRemotelySkybox(skybox: SkyboxItem) {
        var success = false
        try {
            if (remotelySkyboxReady(resourceManager.context, KEY_CACHE_SKYBOX, skybox)) {
                val leftBitmap =
                    Utilities.getCachedBitmap(resourceManager.context, KEY_CACHE_SKYBOX, skybox.leftUrl)
                // A cached left image that fails to load leaves success false, which ends in the
                // failure notice.
                if (leftBitmap != null) {
                    setIfCurrent(skyboxLeftTexture, leftBitmap)
                    if (skybox.isStereo) {
                        val rightBitmap = Utilities.getCachedBitmap(
                            resourceManager.context,
                            KEY_CACHE_SKYBOX, skybox.rightUrl
                        )
                        if (rightBitmap != null) {
                            setIfCurrent(skyboxRightTexture, rightBitmap)
                            success = true
                        }
                    } else {
                        success = true
                    }
                }
            } else {
                sceneManager.addNotification(resourceManager.getString(R.string.common_skybox_loading_started))
                val loadingProgressStringFormat = resourceManager
                    .getString(R.string.common_skybox_loading_progress)
                var timeoutSinceLastNotification = System.currentTimeMillis()
                // Aborts the download once this thread is no longer the current update thread
                val progressCallback = ValueCallback { progress: Int ->
                    if (Thread.interrupted() || updateThread !== Thread.currentThread()) {
                        throw InterruptedException()
                    }
                    // With the default 6000 ms, a 40% report 3 s after the last notice is skipped,
                    // while a 55% report at 6.5 s is shown and restarts the timer; 0 and 100 are
                    // never announced.
                    if (System.currentTimeMillis() - timeoutSinceLastNotification
                            >= loadingNotificationTimeStep
                            && progress in 1..99
                    ) {
                        sceneManager.addNotification(
                            java.lang.String.format(
                                Locale.getDefault(),
                                loadingProgressStringFormat, progress
                            )
                        )
                        timeoutSinceLastNotification = System.currentTimeMillis()
                    }
                }
                var rightBitmap: Bitmap? = null
                // For stereo the left download's progress is passed to Utilities.interpolate with
                // the range 0..50 and the right's with 50..100, so the two share one scale; a mono
                // image uses 0..100.
                val leftBitmap = fetchImageWithCache(skybox.leftUrl,
                    ValueCallback { progress ->
                        progressCallback.onReceiveValue(
                            Utilities.interpolate(
                                progress, 0, 100,
                                0, if (skybox.isStereo) 50 else 100
                            )
                        )
                    })
                if (leftBitmap != null) {
                    rightBitmap = if (skybox.isStereo) {
                        fetchImageWithCache(skybox.rightUrl,
                            ValueCallback { progress ->
                                progressCallback.onReceiveValue(
                                    Utilities.interpolate(
                                        progress, 0, 100, 50, 100
                                    )
                                )
                            })
                    } else {
                        null
                    }
                    if (!skybox.isStereo || rightBitmap != null) {
                        success = true
                    }
                }
                if (success) {
                    // For a mono item the right texture receives null, which flags it for
                    // deletion.
                    setIfCurrent(skyboxLeftTexture, leftBitmap)
                    setIfCurrent(skyboxRightTexture, rightBitmap)
                    sceneManager.addNotification(resourceManager.getString(R.string.common_skybox_loading_finished))
                } else {
                    // Whatever did decode is recycled, for example the left image when a stereo
                    // right download fails.
                    if (leftBitmap != null) {
                        try {
                            leftBitmap.recycle()
                        } catch (ignored: Exception) {
                        }
                    }
                    if (rightBitmap != null) {
                        try {
                            rightBitmap.recycle()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        } catch (e: InterruptedException) {
            // Replaced by a newer fetch, which handles its own fade and notifications.
            return
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }
        if (success) {
            // Fades in from fully transparent to skyboxTargetAlpha.
            skyboxControl?.apply {
                alpha = 0f
                targetAlpha = skyboxTargetAlpha
            }
        } else {
            sceneManager.addNotification("Can't load skybox!")
        }
    }

    /**
     * Raw bytes are cached only after they decode, so a response that is not an image is requested
     * again next time; returns null when the download or the decoding fails.
     */
    @Throws(IOException::class)
    private fun fetchImageWithCache(url: String, progressCallback: ValueCallback<Int>): Bitmap? {
        val bitmap: Bitmap?
        if (Utilities.existsCachedBitmap(resourceManager.context, KEY_CACHE_SKYBOX, url)) {
            bitmap = Utilities.getCachedBitmap(resourceManager.context, KEY_CACHE_SKYBOX, url)
        } else {
            val buf = downloadByteArray(url, progressCallback)
            bitmap = if (buf != null) {
                try {
                    BitmapFactory.decodeByteArray(buf, 0, buf.size)
                } catch (e: Exception) {
                    HLog.e(TAG, e)
                    null
                }
            } else {
                null
            }
            if (bitmap != null) {
                Utilities.putCachedBitmap(resourceManager.context, KEY_CACHE_SKYBOX, url, buf)
            }
        }
        return bitmap
    }

    /**
     * Returns the whole body for status codes 200 to 299 and null otherwise, or when requestHttp
     * gives no connection; the finally block closes the streams and disconnects on every exit,
     * including a throwing callback.
     */
    @Throws(IOException::class)
    private fun downloadByteArray(requestUrl: String, progress: ValueCallback<Int>?): ByteArray? {
        var inputStream: InputStream? = null
        var outputStream: ByteArrayOutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            connection = Utilities.requestHttp(requestUrl, null, null)
            if (connection != null) {
                val responseCode = connection.responseCode
                if (responseCode / 100 == 2) {
                    val contentLength = connection.contentLength
                    inputStream = BufferedInputStream(connection.inputStream)
                    outputStream = ByteArrayOutputStream()
                    val data = ByteArray(10000)
                    // The -2 start value makes the first pass skip the write and only read; each
                    // later pass writes the chunk just read until read returns -1.
                    var count = -2
                    while (count != -1) {
                        if (count >= 0) {
                            outputStream.write(data, 0, count)
                            // contentLength is -1 when the server sends no length, and then no
                            // progress is reported; for example, 25000 bytes after a first
                            // 10000-byte chunk reports 40.
                            if (contentLength > 0 && progress != null) {
                                progress.onReceiveValue(outputStream.size() * 100 / contentLength)
                            }
                        }
                        count = inputStream.read(data)
                    }
                    return outputStream.toByteArray()
                }
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            connection?.disconnect()
        }
        return null
    }

    /**
     * Hands the bitmap to the texture only while this thread is still the current fetch; an older
     * fetch gets an InterruptedException instead, so it never overwrites a newer skybox.
     */
    private fun setIfCurrent(texture: SharedTexture, bitmap: Bitmap?) {
        // Holding the lock keeps setSkybox from swapping updateThread between this check and the
        // write.
        synchronized(lock) {
            if (updateThread !== Thread.currentThread()) {
                throw InterruptedException()
            }
            texture.setBitmap(bitmap)
        }
    }

    /**
     * Decodes outside the lock because decoding can be slow; a fetch that is no longer current
     * drops its bitmaps without throwing, and for a mono item the right texture keeps the null set
     * by the fetch thread.
     */
    private fun fetchSkyboxFromResources(skybox: SkyboxItem) {
        val leftBitmap = BitmapFactory.decodeResource(
            resourceManager.resources, skybox.leftId
        )
        val rightBitmap = if (skybox.isStereo) BitmapFactory.decodeResource(
            resourceManager.resources, skybox.rightId
        ) else null
        synchronized(lock) {
            if (updateThread !== Thread.currentThread()) {
                return
            }
            skyboxLeftTexture.setBitmap(leftBitmap)
            if (skybox.isStereo) {
                skyboxRightTexture.setBitmap(rightBitmap)
            }
        }
        skyboxControl?.apply {
            alpha = 0f
            targetAlpha = skyboxTargetAlpha
        }
    }

    fun hasSkybox(): Boolean {
        return skybox != null
    }

    /**
     * Every override is synchronized, so setBitmap and getTextureId called from different threads
     * see the flags and the parent state change together.
     */
    class CustomSharedTexture : SharedTexture() {
        var loadedTexture = false

        /**
         * Set by setBitmap with a null bitmap and consumed by the next getTextureId.
         */
        internal var removeTexture = false

        // A pending removal deletes the texture on the GL side instead of returning it
        @Synchronized
        override fun getTextureId(): Int {
            if (removeTexture) {
                deleteTexture()
                removeTexture = false
                loadedTexture = false
                return -1
            } else {
                val textureId = super.getTextureId()
                // An id of zero or below counts as not loaded.
                loadedTexture = textureId > 0
                return textureId
            }
        }

        @Synchronized
        override fun setBitmap(bitmap: Bitmap?) {
            // A non-null bitmap cancels a pending removal; either way the texture counts as
            // unloaded until getTextureId returns a positive id again.
            removeTexture = bitmap == null
            loadedTexture = false
            super.setBitmap(bitmap)
        }

        @Synchronized
        override fun setBitmap(bitmap: Bitmap?, needRecycle: Boolean) {
            removeTexture = bitmap == null
            loadedTexture = false
            super.setBitmap(bitmap, needRecycle)
        }

    }

    companion object {
        const val TAG = "SkyboxEngine"
        const val KEY_CACHE_SKYBOX = "skybox"
        /**
         * True when the left image is cached and either the item is mono or the right image is
         * cached too.
         */
        private fun remotelySkyboxReady(context: Context, key: String, skybox: SkyboxItem): Boolean {
            return Utilities.existsCachedBitmap(context, key, skybox.leftUrl) && (!skybox.isStereo
                    || Utilities.existsCachedBitmap(context, key, skybox.rightUrl))
        }
    }
}
