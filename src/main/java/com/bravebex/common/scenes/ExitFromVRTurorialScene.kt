/*
 * One-page tutorial scene that shows how to leave VR: an info icon and a title at the top, then
 * two illustrated cards side by side, each with a caption above it. Finishing the tutorial stores
 * the EXIT_FROM_VR_TUTORIAL property as true through ResourcesManager, then calls the parent
 * onFinish.
 */
package com.bravebex.common.scenes

import android.graphics.BitmapFactory

import com.bravebex.common.R
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.FrameLayout
import com.bravebex.common.controls.ImageControl
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.TutorialScene

class ExitFromVRTurorialScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : TutorialScene(sceneManager, resourcesManager, soundManager) {
    override fun getPages(): Int = 1

    override fun onFinish() {
        resourcesManager.setProperty(EXIT_FROM_VR_TUTORIAL, true)
        super.onFinish()
    }

    override fun fillPage(frameLayout: FrameLayout, page: Int) {
        // Every page index draws the same content, matching the single page reported by getPages.
        fillPage1(frameLayout)
    }

    private fun fillPage1(frameLayout: FrameLayout) {
        val cx = frameLayout.width / 2f
        val cy = 0.66f * frameLayout.height
        val defaultSize = 1.3f
        val defaultDistanceBeetweenRows = 2f
        // Rows start 2 units down, so the icon sits at y = 2 and the title at y = 4.
        var y = defaultDistanceBeetweenRows

        val imageControl = ImageControl()
        ControlsBuilder.setBaseProperties(imageControl, cx, y, 0f, 0.5f, 0.5f, 1f, 1f)
        imageControl.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.tutorial_inform_icon))
        frameLayout.addControl(imageControl)
        y += defaultDistanceBeetweenRows

        addText(frameLayout, resourcesManager.getString(R.string.main_tutorial_exit_vr_title), defaultSize, cx, y, 0xFFFFFFFF.toInt())

        // Each card centre is (width - 2) / 4 from the middle; for a width of 10, cx = 5 and the
        // offset is (10 - 2) / 4 = 2, which puts the cards at x = 3 and x = 7.
        val left_card = cx - (frameLayout.width - defaultDistanceBeetweenRows) / 4
        val right_card = cx + (frameLayout.width - defaultDistanceBeetweenRows) / 4

        val leftIcon = ImageControl()
        ControlsBuilder.setBaseProperties(leftIcon, left_card, cy, 0f, 0.5f, 0.5f, 3f, 3f)
        leftIcon.setSortIndex(10)
        leftIcon.setImageBitmap(BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.tutorial_exit_vr_1))
        frameLayout.addControl(leftIcon)
        // The caption starts 3 units above the card centre; with a height of 10, cy = 6.6 and the
        // caption begins at y = 3.6, and extra lines step down from there.
        addText(frameLayout, resourcesManager.getString(R.string.main_tutorial_exit_vr_message_1), 0.7f, left_card, cy - 3f, 0xFFCCCCCC.toInt())

        val rightIcon = ImageControl()
        ControlsBuilder.setBaseProperties(rightIcon, right_card, cy, 0f, 0.5f, 0.5f, 3f, 3f)
        rightIcon.setSortIndex(10)
        rightIcon.setImageBitmap(BitmapFactory.decodeResource(resourcesManager.resources, R.drawable.tutorial_exit_vr_2))
        frameLayout.addControl(rightIcon)
        addText(frameLayout, resourcesManager.getString(R.string.main_tutorial_exit_vr_message_2), 0.7f, right_card, cy - 3f, 0xFFCCCCCC.toInt())
    }

    companion object {
        const val EXIT_FROM_VR_TUTORIAL = "EXIT_FROM_VR_TUTORIAL"
    }
}
