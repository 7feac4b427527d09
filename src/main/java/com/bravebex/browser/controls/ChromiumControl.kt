/*
 * Shows a Chromium content shell on a flat quad in the 3D scene. init creates an external OES
 * texture with a SurfaceTexture, builds the quad, and posts an event asking a host to add the
 * ShellManager. When the host answers with STATUS_ADDED, the control launches the remembered url
 * and hands the SurfaceTexture to the render view. Each frame, onUpdate latches the newest page
 * frame and turns the cursor, mapped to webview pixels by getCursorPosition, into hovering or edge
 * scrolling. Most other members forward to shellManager and do nothing while it is null.
 */
package com.bravebex.browser.controls

import android.graphics.PointF
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.bravebex.BravebexContext
import com.bravebex.browser.components.BrowserOESShader
import com.bravebex.browser.events.ChromiumEvent
import com.bravebex.browser.events.ChromiumResultEvent
import com.bravebex.common.components.Ray
import com.bravebex.common.components.SharedTexture
import com.bravebex.common.controls.MeshControl
import com.bravebex.common.framework.engine.Mesh
import com.bravebex.common.framework.engine.MeshBuilder
import com.bravebex.common.opengl.GLUtils
import com.google.vr.sdk.base.sensors.internal.Vector3d
import org.chromium.content_public.browser.NavigationHistory
import org.chromium.content_shell.ShellChangesListener
import org.chromium.content_shell.ShellManager

class ChromiumControl(bravebexContext: BravebexContext) : MeshControl() {
    /**
     * The setter passes the listener to a shell that already exists, and init copies it to a new
     * one, so it may be set before or after init.
     */
    var shellChangesListener: ShellChangesListener? = null
        set(value) {
            field = value
            shellManager?.shellChangesListener = value
        }

    private val eventBus = bravebexContext.eventBus
    private val resourcesManager = bravebexContext.resourcesManager
    private var shellManager: ShellManager? = null
    private val meshBuilder = MeshBuilder()
    private val cursorPoint = PointF()
    /**
     * Remembered so STATUS_ADDED can launch it. loadUrl rejects empty strings, so it is never
     * empty and a page is always launched.
     */
    private var url = BLANK_URL

    var surfaceTexture: SurfaceTexture? = null
        private set

    /**
     * Sent to the host only in init, and also used to scale cursor fractions into page pixels.
     */
    var webviewWidth = 1024
    var webviewHeight = 768

    /**
     * Pixel margin at each webview edge where the cursor scrolls, and the distance scrolled per
     * frame while it stays there.
     */
    var scrollBorder = 80f
    var scrollDistance = 80f

    val title: String?
        get() = shellManager?.title

    val visibleUrl: String?
        get() = shellManager?.visibleUrl

    /**
     * Before the shell is added, the url is only stored and gets launched on STATUS_ADDED.
     */
    fun loadUrl(url: String, clearHistory: Boolean = false) {
        if (url.isEmpty()) return

        this.url = url

        shellManager?.launchShell(url, clearHistory)
    }

    override fun init() {
        super.init()

        isForcedFocus = true
        isFocusable = true

        val mesh = Mesh()
        mesh.setShader(BrowserOESShader::class.java)
        mesh.setTextureType(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

        // Clamped, nearest-filtered parameters are set on the external OES target for the page
        // texture.
        val sharedTexture = SharedTexture()
        sharedTexture.textureId = GLUtils.GenerateGlId()
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST
        )
        // Frames rendered by Chromium arrive through this SurfaceTexture into the shared texture
        // the mesh samples.
        surfaceTexture = SurfaceTexture(sharedTexture.textureId)

        mesh.sharedTexture = sharedTexture
        this.mesh = mesh

        // Only configures the builder; vertices are built in updateSize once the control has a
        // size.
        meshBuilder.setUv(true)
        meshBuilder.setIndices(false)
        meshBuilder.setStacks(2)
        meshBuilder.setSlices(2)
        meshBuilder.setTexture(0f, 1f, 1f, 0f)
        meshBuilder.setMesh(this.mesh)

        // registerSticky also delivers a sticky ChromiumResultEvent that was posted before
        // registration; the guard avoids registering twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this)
        }

        val shellManager = ShellManager(resourcesManager.context, null)
        // Set before the request, so a host that answers at once finds the shell and its listener.
        shellManager.shellChangesListener = shellChangesListener
        this.shellManager = shellManager
        eventBus.post(
            ChromiumEvent(
                ChromiumEvent.COMMAND_ADD_CHROMIUM,
                0,
                shellManager,
                webviewWidth,
                webviewHeight,
                WEBVIEW_TAG
            )
        )
    }

    /**
     * The SurfaceTexture is released before the texture it is attached to is deleted.
     */
    override fun dismiss() {
        surfaceTexture?.release()
        surfaceTexture = null
        mesh.sharedTexture.deleteTexture()
        mesh.sharedTexture = null

        shellManager?.let {
            eventBus.post(
                ChromiumEvent(
                    ChromiumEvent.COMMAND_REMOVE,
                    it
                )
            )
        }

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }

        super.dismiss()
    }

    override fun updateSize() {
        super.updateSize()
        meshBuilder.setSize(width, height).buildRectangle()
    }

    /**
     * A non-negative z counts as a hit, and x and y are scaled from fractions to page pixels:
     * x=0.5, y=0.25 gives (512, 192) at 1024x768. The indexed assignment calls PointF.set(x, y). A
     * miss stores (0, 0).
     */
    override fun getCursorPosition(headView: FloatArray?, ray: Ray?): Vector3d {
        val cursor = super.getCursorPosition(headView, ray)
        if (cursor.z >= 0) {
            cursorPoint[(cursor.x * webviewWidth).toFloat()] =
                (cursor.y * webviewHeight).toFloat()
        } else {
            cursorPoint[0f] = 0f
        }
        return cursor
    }

    override fun onUpdate(timeMs: Long) {
        super.onUpdate(timeMs)

        if (isVisible) {
            // Latches the newest page frame into the OES texture each visible frame.
            surfaceTexture?.updateTexImage()

            // Near an edge the page scrolls; elsewhere the cursor hovers
            if (!cursorPoint.equals(0f, 0f)) {
                // Checks run top, bottom, left, right, so vertical scrolling wins in corners. With
                // the defaults, y=50 scrolls up 80 per frame, y=700 (above 688) scrolls down, and
                // x=1000 (above 944) scrolls right only when y is between 80 and 688.
                if (cursorPoint.y < scrollBorder) {
                    scrollContentBy(0f, -scrollDistance, true)
                } else if (cursorPoint.y > webviewHeight - scrollBorder) {
                    scrollContentBy(0f, scrollDistance, true)
                } else if (cursorPoint.x < scrollBorder) {
                    scrollContentBy(-scrollDistance, 0f, true)
                } else if (cursorPoint.x > webviewWidth - scrollBorder) {
                    scrollContentBy(scrollDistance, 0f, true)
                } else {
                    shellManager?.hoverCursor(cursorPoint.x, cursorPoint.y)
                }
            }
        }
    }

    override fun unfocus() {
        // Hovering at (-1, -1) moves the hover off the page when focus leaves.
        shellManager?.hoverCursor(-1f, -1f)
        super.unfocus()
    }

    override fun click() {
        super.click()

        // Clicks reach the page only while the cursor is on it.
        if (!cursorPoint.equals(0f, 0f)) {
            shellManager?.performContentClick(cursorPoint.x, cursorPoint.y)
        }
    }

    /**
     * Defaults to a jump; edge scrolling passes true for smooth scrolling.
     */
    fun scrollContentBy(dx: Float, dy: Float, isSmoothScroll: Boolean = false) {
        shellManager?.scrollContentBy(dx, dy, isSmoothScroll)
    }

    val navigationHistory: NavigationHistory?
        get() = shellManager?.navigationHistory

    fun evaluateJavaScript(javascript: String) {
        shellManager?.evaluateJavaScript(javascript)
    }

    val useDesktopUserAgent: Boolean
        get() = shellManager?.getUseDesktopUserAgent() ?: false

    fun setUseDesktopUserAgent(override: Boolean, reloadOnChange: Boolean) {
        shellManager?.setUseDesktopUserAgent(override, reloadOnChange)
    }

    fun forward() {
        shellManager?.forward()
    }

    fun back() {
        shellManager?.back()
    }

    fun reload() {
        shellManager?.reload()
    }

    fun suspendAllMediaPlayers() {
        // Runs later through the shell's post queue and rereads shellManager, so nothing happens
        // if the shell was removed in between.
        shellManager?.post(Runnable {
            shellManager?.suspendAllMediaPlayers()
        })
    }

    fun onResume() {
        shellManager?.post(Runnable {
            shellManager?.onResume()
        })
    }

    fun onPause() {
        shellManager?.post(Runnable {
            shellManager?.onPause()
        })
    }

    fun resetNodeFocus() {
        shellManager?.resetNodeFocus()
    }

    fun pasteAsPlainText(text: String?) {
        shellManager?.pasteAsPlainText(text)
    }

    fun addJavascriptInterface(jsObject: Any, name: String) {
        shellManager?.addJavascriptInterface(jsObject, name)
    }

    /**
     * greenrobot EventBus delivers this on the main thread; statuses other than these two are
     * ignored.
     */
    fun onEventMainThread(event: ChromiumResultEvent) {
        when (event.status) {
            ChromiumResultEvent.STATUS_ADDED -> {
                if (shellManager != null) {
                    if (url.isNotEmpty()) {
                        // History is cleared because this is the shell's first page.
                        shellManager!!.launchShell(url, true)
                    }

                    val contentViewRenderView = shellManager!!.contentViewRenderView

                    contentViewRenderView?.setSurfaceTexture(surfaceTexture)
                }
            }

            ChromiumResultEvent.STATUS_REMOVED -> {
                // After removal, every forwarding method becomes a no-op.
                shellManager = null
            }
        }
    }

    companion object {
        private val TAG = ChromiumControl::class.java.simpleName
        private const val BLANK_URL = "about:blank"
        private const val WEBVIEW_TAG = "webview_tag"
    }
}
