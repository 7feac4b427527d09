/*
 * Message scene that asks the user to confirm leaving VR. It draws an icon, a title and a two-card
 * layout, adds an orange button below the cards, and offers a single back action. Pressing the
 * button posts an ExitFromVrEvent on the default EventBus with the current exit type and then
 * dismisses the scene. The exit type defaults to FLAT_TYPE and can be changed with setExitType
 * before the press. addText turns multi-line strings into one text control per line.
 */
package com.bravebex.common.scenes

import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater

import com.bravebex.common.R
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.FrameLayout
import com.bravebex.common.controls.ImageControl
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.TextboxControl
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.events.ExitFromVrEvent
import com.bravebex.common.framework.ActionsScene
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.MessageScene
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager

import de.greenrobot.event.EventBus

class ExitFromVrScene(sceneManager: SceneManager,
                                                  resourcesManager: ResourcesManager, soundManager: SoundManager) : MessageScene(sceneManager, resourcesManager, soundManager) {
    private val inflater: LayoutInflater
    /**
     * Sent with the exit event; it stays FLAT_TYPE unless setExitType is called before the button
     * is pressed.
     */
    private var exitType = ExitFromVrEvent.FLAT_TYPE

    init {
        inflater = LayoutInflater.from(resourcesManager.context)
    }

    override fun fillPage(frameLayout: FrameLayout) {
        val cx = frameLayout.width / 2f
        // The card row sits at 60% of the frame height; for a height of 10 the cards are at y = 6,
        // their captions start at y = 3 and the button is at y = 10.
        val cy = 0.6f * frameLayout.height
        val defaultSize = 1.3f
        val defaultDistanceBeetweenRows = 2f
        var y = defaultDistanceBeetweenRows

        val imageControl = ImageControl()
        ControlsBuilder.setBaseProperties(imageControl, cx, y, 0f, 0.5f, 0.5f, 1f, 1f)
        imageControl.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.tutorial_inform_icon))
        frameLayout.addControl(imageControl)
        y += defaultDistanceBeetweenRows

        val message = resourcesManager.getString(R.string.main_scene_exit_vr_title)
        addText(frameLayout, message, defaultSize, cx, y, 0xFFFFFFFF.toInt())

        // Each card is (width - 2) / 4 from the centre, for example x = 3 and x = 7 when the width
        // is 10.
        val left_card = cx - (frameLayout.width - defaultDistanceBeetweenRows) / 4
        val right_card = cx + (frameLayout.width - defaultDistanceBeetweenRows) / 4

        val leftIcon = ImageControl()
        ControlsBuilder.setBaseProperties(leftIcon, left_card, cy, 0f, 0.5f, 0.5f, 3f, 3f)
        leftIcon.setSortIndex(10)
        leftIcon.setImageBitmap(BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.tutorial_exit_vr_1))
        frameLayout.addControl(leftIcon)
        addText(frameLayout, resourcesManager.getString(R.string.main_scene_exit_vr_message_1), 0.7f, left_card, cy - 3f, 0xFFCCCCCC.toInt())

        val rightIcon = ImageControl()
        ControlsBuilder.setBaseProperties(rightIcon, right_card, cy, 0f, 0.5f, 0.5f, 3f, 3f)
        rightIcon.setSortIndex(10)
        rightIcon.setImageBitmap(BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.tutorial_exit_vr_2))
        frameLayout.addControl(rightIcon)
        addText(frameLayout, resourcesManager.getString(R.string.main_scene_exit_vr_message_2), 0.7f, right_card, cy - 3f, 0xFFCCCCCC.toInt())

        // The button is centred 4 units below the card row. Its size comes from the scene's width
        // and height, a quarter of the width and 6% of the height, not from the frame's size.
        val exitVrText = ControlsBuilder.createSimpleButton(resourcesManager, cx,
                cy + 4f, -0.1f, 0.5f, 0.5f, width * 0.25f, height * 0.06f, 12f, 0, 0,
                resourcesManager.getString(R.string.main_exit_vr_button_title),
                R.drawable.button_orange_background, 0, object : OnControlClick {
            // Clicking runs exitFromVr, which also closes this scene.
            override fun click(control: Control) {
                exitFromVr()
            }
        }, object : OnControlFocus {
            override fun onControlFocused(control: Control) {
                control.setTargetScale(1.1f)
            }

            override fun onControlUnfocused(control: Control) {
                control.setTargetScale(1.0f)
            }
        }
        )
        exitVrText.isVisible = true
        exitVrText.setAlpha(1f)

        frameLayout.addControl(exitVrText)
    }

    /**
     * Builds a new list on each call that holds only the back action, with its normal and pressed
     * icons and the back label.
     */
    override fun getActions(): ArrayList<ActionsScene.ActionItem> {
        val actions = ArrayList<ActionsScene.ActionItem>()
        actions.add(ActionsScene.ActionItem(BACK_ACTION, R.drawable.back_normal,
                R.drawable.back_pressed,
                getString(R.string.actionbar_back)))
        return actions
    }

    override fun onActionClicked(action: Int) {
        // Parent handling runs first; here only BACK_ACTION gets extra handling, and every other
        // id is ignored.
        super.onActionClicked(action)
        when (action) {
            BACK_ACTION -> onBack()
        }
    }

    fun exitFromVr() {
        // The event carries whatever exitType holds at this moment, and the scene is dismissed
        // only after the post.
        EventBus.getDefault().post(ExitFromVrEvent(exitType))
        dismiss()
    }

    fun setExitType(exitType: Int) {
        this.exitType = exitType
    }

    // Adds one centered text row per line of the text, stepping down by the text size
    private fun addText(frameLayout: FrameLayout, text: String, textSize: Float, x: Float, y: Float, textColor: Int) {
        var ty = y
        // Splitting on "\n" gives one entry per line, so text with no line break yields a single
        // row.
        val lines = TextUtils.split(text, "\n")
        for (line in lines) {
            val textboxControl: TextboxControl = ControlsBuilder.createTextboxControl(x, ty, 0f, 0.5f, 0.5f, 0f,
                    textSize, textColor, 10, line)
            textboxControl.setGravityCenter()
            textboxControl.setTextAutowidth(true)
            frameLayout.addControl(textboxControl)
            // Each row moves down by the text size, so "A\nB" at size 1.3 starting at y = 4 puts
            // its rows at y = 4 and y = 5.3.
            ty += textSize
        }
    }

    companion object {
        private const val BACK_ACTION = 3
    }
}
