/*
 * Shows a scene listing local video files and opens the chosen one for playback. onCreate sizes
 * the scene, builds a LocalVideosFragment from a shared BravebexContext and wires its listener: a
 * picked file goes to openVideo, and entering a folder rebuilds the action bar. The bar holds a
 * back action inside a folder, otherwise a home action when homeButtonVisible is set, plus a
 * tutorial action in every case. onActionClicked maps each action id back to its handler.
 */
package com.bravebex.video.scenes

import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

import com.bravebex.BravebexContext
import com.bravebex.common.framework.ActionsScene
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.Scene
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.video.R
import com.bravebex.video.fragments.LocalVideosFragment
import com.bravebex.video.services.data.LocalVideoFileData

import de.greenrobot.event.EventBus

class VideoListScene(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager) : ActionsScene(sceneManager, resourcesManager, soundManager) {
	private val startY = -10.0f
	private val width = 24.0f
	private val height = 22.0f
	private val eventBus: EventBus

	private lateinit var videosFragment: LocalVideosFragment

	var isHUDPlayer = false

	private var tutorialChecked = false

    var homeButtonVisible = true

    init {
		eventBus = EventBus.getDefault()
	}

	/**
	 * In HUD mode a VideoHUDScene opens only when the CAMERA permission is granted; otherwise the
	 * permission dialog is shown and nothing plays. Outside HUD mode VideoScene opens with no
	 * permission check.
	 */
	private fun openVideo(data: LocalVideoFileData) {
        if (isHUDPlayer) {
			if (ContextCompat.checkSelfPermission(resourcesManager.context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
				val videoHUDScene = VideoHUDScene(sceneManager, resourcesManager, soundManager)
				videoHUDScene.onVideoSelected(data)
				show(videoHUDScene)
			} else {
				sceneManager.showPermissionDialog()
			}
		} else {
			val videoScene = VideoScene(sceneManager, resourcesManager, soundManager)
			videoScene.onVideoSelected(data)
			show(videoScene)
		}
	}

	override fun onCreate() {
        rangeY = (Math.PI * 3.0f / 4.0f).toFloat()

        y = startY
        setHeight(height)
        setWidth(width)

        // videosFragment is lateinit, so getActions and the back action throw if they run before
        // this assignment; it is assigned before super.onCreate and added as a control afterwards.
        val context = BravebexContext(sceneManager, resourcesManager, soundManager, eventBus)
        videosFragment = LocalVideosFragment(context)
        videosFragment.also {

            it.setHeight(height)
            it.setWidth(width)
            it.pivotX = 0.5f
            it.listener = object : LocalVideosFragment.IVideoListChangesListener {
                override fun fileSelected(file: LocalVideoFileData) {
                    openVideo(file)
                }

                override fun folderSelected(folder: List<LocalVideoFileData>) {
                    updateActions()
                }
            }
        }

		super.onCreate()

		addControl(videosFragment)
	}
	
	override fun getActions(): ArrayList<ActionsScene.ActionItem> {
		val actions = ArrayList<ActionsScene.ActionItem>()

        // The if-else yields at most one navigation item: inFolder picks back, and outside a
        // folder a hidden home button gives null, which the trailing let skips. For example,
        // inFolder false with homeButtonVisible false leaves only the tutorial action.
        videosFragment.let {
            if (it.inFolder) {
                ActionsScene.ActionItem(getBackAction(), R.drawable.back_normal, R.drawable.back_pressed, resourcesManager.getString(R.string.actionbar_back))
            } else {
                if (homeButtonVisible) {
                    ActionsScene.ActionItem(getHomeAction(), R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home))
                } else {
                    null
                }
            }?.let { actions.add(it) }

            actions.add(ActionsScene.ActionItem(getTutorialAction(), R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed, getString(R.string.actionbar_tutorial)))
        }

		return actions
	}
	
	/**
	 * Only the first call reads the stored property under the tutorial tag; every later call
	 * returns true for this scene instance.
	 */
	override fun isTutorialShown(): Boolean {
		if (tutorialChecked) return true

		tutorialChecked = true
		return resourcesManager.getProperty(getTutorialTag(), false)
	}

	override fun getTutorial(): Scene {
		val tutorialScene = VideoTutorialScene(sceneManager, resourcesManager, soundManager)
		tutorialScene.tag = getTutorialTag()
		return tutorialScene
	}

	/**
	 * Action ids are 0 for home, 1 for back and 2 for tutorial; the back action sets inFolder to
	 * false and rebuilds the actions.
	 */
	override fun onActionClicked(action: Int) {
		super.onActionClicked(action)
		when (action) {
			getHomeAction() -> onBack()
			getTutorialAction() -> showTutorial()
			getBackAction() -> {
                videosFragment.inFolder = false
                updateActions()
			}
		}
	}
	
	override fun onStart() {
		super.onStart()
		alpha = 0f
		setTargetAlpha(1f)
	}

	companion object {
		private val HOME_ACTION = 0
		private var BACK_ACTION = 1
		private var TUTORIAL_ACTION = 2

        private var tutorialTag = "tutorial_video"

		private fun getHomeAction(): Int {
			return HOME_ACTION
		}
		private fun getBackAction(): Int {
			return BACK_ACTION
		}
		private fun getTutorialAction(): Int {
			return TUTORIAL_ACTION
		}
		private fun getTutorialTag(): String {
			return tutorialTag
		}
	}
}
