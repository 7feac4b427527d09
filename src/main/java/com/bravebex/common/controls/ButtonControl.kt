/*
 * Draws a button from up to three state images (normal, active, disabled), each held as a sprite
 * plus its own mesh in arrays indexed by the STATE_ constants. Images come either from sprites
 * passed to the setters or from bitmaps that setImageBitmap wraps in textures the button creates
 * and later deletes. Each draw picks the mesh for the current state, falling back to the normal
 * mesh when that state has no sprite. Focus and the enabled flag together drive a target scale
 * through focusedScale, and dismiss destroys the meshes and the owned textures.
 */
package com.bravebex.common.controls

import android.graphics.Bitmap

import com.bravebex.common.components.SharedTexture
import com.bravebex.common.components.Sprite
import com.bravebex.common.framework.engine.GlEngine
import com.bravebex.common.framework.engine.Mesh
import com.bravebex.common.framework.engine.MeshBuilder

class ButtonControl : MeshControl() {
    /**
     * A null slot means that state has no image, so onDraw falls back to the normal mesh for it.
     */
    private val sprites: Array<Sprite?> = arrayOfNulls(3)
    /**
     * Holds only textures created by setImageBitmap, so deleteTextures frees those and never
     * textures that arrived with a sprite through setSprite.
     */
    private val textures: Array<SharedTexture?> = arrayOfNulls(3)
    /**
     * One mesh per state, rebuilt by updateSize to the control's width and height from the
     * matching sprite.
     */
    private val meshes = arrayOf(Mesh(), Mesh(), Mesh())

    init {
        setFocusable(true)
    }

    override fun init() {
        super.init()
        // The normal mesh is shown until onDraw chooses a mesh by state.
        setMesh(meshes[STATE_NORMAL])
    }

    override fun updateSize() {
        super.updateSize()
        for (i in sprites.indices) {
            val icon = sprites[i]
            if (icon != null) {
                // Only states that have a sprite get new geometry; the others keep their current
                // mesh.
                MeshBuilder.updateSpriteMesh(meshes[i], width, height, icon)
            }
        }
    }

    override fun dismiss() {
        for (i in meshes.indices) {
            meshes[i].destroy()
            sprites[i] = null
        }
        // Runs after the meshes are destroyed and before the parent's dismiss.
        deleteTextures()
        super.dismiss()
    }

    override fun onDraw(glEngine: GlEngine, view: FloatArray, headView: FloatArray,
                        perspective: FloatArray, eye: Int) {
        // Disabled wins over focus: if the button is disabled and focused and both sprites exist,
        // the disabled mesh is drawn; if it is disabled with no disabled sprite but focused with
        // an active sprite, the active mesh is drawn.
        setMesh(when {
            !enabled && sprites[STATE_DISABLED] != null -> meshes[STATE_DISABLED]
            isFocused && sprites[STATE_ACTIVE] != null -> meshes[STATE_ACTIVE]
            else -> meshes[STATE_NORMAL]
        })
        super.onDraw(glEngine, view, headView, perspective, eye)
    }

    override fun focus() {
        super.focus()

        // A disabled button does not grow on focus, and a scale of 1 needs no target.
        if (enabled && focusedScale != 1f) {
            setTargetScale(focusedScale)
        }
    }

    override fun unfocus() {
        super.unfocus()

        if (focusedScale != 1f) {
            setTargetScale(1f)
        }
    }

    private fun setSprite(state: Int, sprite: Sprite?) {
        sprites[state] = sprite
        // A null sprite clears the slot but leaves the mesh bound to its previous texture.
        sprite?.let { meshes[state].setSharedTexture(it.sharedTexture) }
        // Marks the size stale so updateSize rebuilds the mesh with the new sprite.
        invalidateSize()
    }

    fun setNormalSprite(sprite: Sprite?) {
        setSprite(STATE_NORMAL, sprite)
    }

    fun setActiveSprite(sprite: Sprite?) {
        setSprite(STATE_ACTIVE, sprite)
    }

    fun setDisabledSprite(sprite: Sprite?) {
        setSprite(STATE_DISABLED, sprite)
    }

    @JvmOverloads
    fun setImageBitmap(bitmap: Bitmap?, bitmap_selected: Bitmap?, bitmap_disabled: Bitmap? = null, needRecycle: Boolean = true) {
        var texture: SharedTexture?
        sprites[STATE_ACTIVE] = null
        sprites[STATE_NORMAL] = null
        sprites[STATE_DISABLED] = null
        // Frees textures from an earlier call before new ones replace them.
        deleteTextures()

        if (bitmap != null) {
            texture = SharedTexture()
            sprites[STATE_NORMAL] = createSprite(texture, "normalSprite")
            // The mesh is bound to the texture before the bitmap is loaded into it.
            meshes[STATE_NORMAL].setSharedTexture(texture)
            texture.setBitmap(bitmap, needRecycle)
            textures[STATE_NORMAL] = texture
        }
        if (bitmap_selected != null) {
            texture = SharedTexture()
            sprites[STATE_ACTIVE] = createSprite(texture, "activeSprite")
            meshes[STATE_ACTIVE].setSharedTexture(texture)
            texture.setBitmap(bitmap_selected, needRecycle)
            textures[STATE_ACTIVE] = texture
        }
        if (bitmap_disabled != null) {
            texture = SharedTexture()
            sprites[STATE_DISABLED] = createSprite(texture, "activeSprite")
            meshes[STATE_DISABLED].setSharedTexture(texture)
            texture.setBitmap(bitmap_disabled, needRecycle)
            textures[STATE_DISABLED] = texture
        }
        invalidateSize()
    }

    /**
     * Builds a sprite whose frame spans the whole texture as a 1 by 1 unit, so the mesh maps the
     * full bitmap.
     */
    private fun createSprite(sharedTexture: SharedTexture, key: String): Sprite {
        val sprite = Sprite(sharedTexture)
        sprite.key = key
        sprite.setImageSize(1, 1)
        sprite.setFrame(0, 0, 1, 1)
        sprite.setSpriteSize(1, 1)
        sprite.setSourceSize(0, 0, 1, 1)
        return sprite
    }

    private fun deleteTextures() {
        for (i in textures.indices) {
            textures[i]?.deleteTexture()
            textures[i] = null
        }
    }

    override fun isClickable(): Boolean {
        return enabled && super.isClickable()
    }

    var focusedScale = 1.0f
        set(value) {
            if (field != value) {
                field = value
                // The focused scale applies only while the button is both focused and enabled,
                // otherwise the target stays 1.
                val scale =
                        if (!isFocused || !enabled)
                            1.0f
                        else
                            value
                setTargetScale(scale)
            }
        }

    var enabled =  true
        set(value) {
            field = value
            // With a focused scale of 1 no scaling is in use, so toggling enabled needs no new
            // target.
            if (focusedScale != 1.0f) {
                setTargetScale(if (isFocused && value) focusedScale else 1.0f)
            }
        }

    companion object {
        /**
         * Indices shared by the sprites, textures and meshes arrays.
         */
        val STATE_NORMAL = 0
        var STATE_ACTIVE = 1
            private set
        var STATE_DISABLED = 2
            private set
    }
}
