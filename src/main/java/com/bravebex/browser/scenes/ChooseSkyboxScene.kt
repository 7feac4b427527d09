/*
 * Presents the skybox choices from ResourcesManager as a paged menu and applies the one the user
 * picks. onCreate builds a background, a title and a PageMenuFragment whose SkyboxAdapter turns
 * each SkyboxItem into a labelled thumbnail. Clicking an item stores its index in ResourcesManager
 * and shows that skybox through SceneManager. onStart reapplies the current skybox, and the single
 * back action leaves the scene.
 */
package com.bravebex.browser.scenes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import com.bravebex.browser.extensions.setImageProvider
import com.bravebex.common.components.SkyboxItem
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.ImageProvider
import com.bravebex.common.controls.ImageWithLabelControl
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.menus.AnimationPageMenuAdapter
import com.bravebex.common.framework.ActionsScene
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.video.fragments.PageMenuFragment

import `in`.bravebex.browser.R

class ChooseSkyboxScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager) : ActionsScene(sceneManager, resourcesManager, soundManager) {

    /**
     * Lays out four items per page in one row. The item count comes from skyboxItems, which is
     * read once when the scene is constructed.
     */
    private inner class SkyboxAdapter : AnimationPageMenuAdapter<ImageWithLabelControl>(parentProvider) {
        override fun getCount(): Int = skyboxItems.size
        override fun getColumns(): Int = 4

        override fun getRows(): Int = 1

        override fun createControl(width: Float, height: Float): ImageWithLabelControl {
            val control = ImageWithLabelControl()
            // Ignores the width and height passed in. Each item is imageSize square for the image,
            // plus one unit of height for the label.
            control.setSize(imageSize, imageSize + 1f)
            control.setPivot(0.5f, 0.5f)
            control.setImageSize(imageSize, imageSize)
            control.setTextSize(imageSize, 0.6f)
            control.alpha = 1f
            control.setTextColor(Color.WHITE)
            control.isVisible = true
            return control
        }

        override fun removeControl(control: ImageWithLabelControl) {
            control.dismiss()
        }

        override fun unbindControl(control: ImageWithLabelControl) {
            control.isVisible = false
            control.alpha = 0f
        }

        override fun bindControl(control: ImageWithLabelControl, position: Int, index: Int) {
            val skybox = skyboxItems[position]
            control.setText(skybox.title)
            // position indexes skyboxItems, so the index stored in ResourcesManager matches the
            // list order.
            control.setOnClickListener {
                resourcesManager.setSkyboxIndex(position)
                sceneManager.setSkybox(skybox)
            }
            // The thumbnail is decoded from skybox.resTnId only when the provider is asked for it.
            // On an exception the stack trace is printed and null is returned.
            control.setImageProvider(object : ImageProvider() {
                override fun getImage(): Bitmap? {
                    var bitmap: Bitmap? = null
                    try {
                        bitmap = BitmapFactory.decodeResource(resourcesManager.resources, skybox.resTnId)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    return bitmap
                }
            })
            control.setOnFocusListener(object : OnControlFocus {
                override fun onControlFocused(c: Control) {
                    // Grows the focused item by a tenth, and the unfocus handler returns it to
                    // normal size.
                    c.setTargetScale(1.1f)
                }

                override fun onControlUnfocused(c: Control) {
                    c.setTargetScale(1.0f)
                }
            })
        }
    }

    private val imageSize = 4.0f
    private val skyboxItems: ArrayList<SkyboxItem> = resourcesManager.skyboxList

    override fun onCreate() {
        super.onCreate()
        setRangeY(Math.PI.toFloat() / 2.0f)
        setSize(24.0f, 10.0f)
        isDisableFocusWithoutCursor = false

        val background = ControlsBuilder.createRectangle(0.0f, 0.0f, 0.0f, 0.5f, 0.5f, width, height, 0xFF444444.toInt(), -10, false, null, null)
        addControl(background)

        val header = ControlsBuilder.createTextboxControl(0f, -3f, 0f, 0.5f, 0.5f, width, 1f, Color.WHITE, 0, getString(R.string.choose_a_scene))
        header.setGravityCenter()
        addControl(header)


        val menuFragment = PageMenuFragment<ImageWithLabelControl>(
                sceneManager,
                resourcesManager,
                soundManager).apply {
            // this@ChooseSkyboxScene is needed because inside apply, a bare width would refer to
            // the fragment's own width.
            ControlsBuilder.setBaseProperties(this, 0.0f, 1.0f, 0f, 0.5f, 0.5f, this@ChooseSkyboxScene.width, 8.0f)
            adapter = SkyboxAdapter()
            setMenuPadding(0.2f, 1.0f, 0.2f, 1.0f)
            isVisible = true
            arrowSize = 1.0f
        }
        addControl(menuFragment)
    }

    override fun onStart() {
        super.onStart()

        // Applies the stored skybox on every start, so the scene opens showing the current choice.
        sceneManager.setSkybox(resourcesManager.getCurrentSkybox())
    }

    override fun getActions(): ArrayList<ActionItem> {
        val result: ArrayList<ActionItem> = ArrayList<ActionItem>()
        // the only action is "back"
        result.add(ActionItem(
                0,
                R.drawable.back_normal,
                R.drawable.back_pressed,
                resourcesManager.getString(R.string.actionbar_back)))
        return result
    }

    /**
     * The action id is not checked. Since getActions offers only one item, any click goes back.
     */
    override fun onActionClicked(action: Int) {
        super.onActionClicked(action)

        onBack()
    }
}
