/*
 * Main activity that turns on logging, starts the remote video and user input services, registers
 * sprite sheets and skyboxes, then shows the scene from createScene. Subclasses change the first
 * scene by overriding createScene.
 */
package `in`.bravebex.playlist.launcher

import android.content.Intent
import android.os.Bundle

import com.bravebex.common.framework.Scene
import com.bravebex.common.services.UserInputService
import com.bravebex.common.utils.HLog
import com.bravebex.remote.RemoteVideoSourceConfiguration
import com.bravebex.remote.scenes.SearchResultScene
import com.bravebex.remote.services.RemoteVideoApiService

import `in`.bravebex.BaseMainActivity
import `in`.bravebex.FakeTrackerImplementation
import `in`.bravebex.launcher.R

open class PlaylistMainActivity : BaseMainActivity(FakeTrackerImplementation()) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate so logging from the base setup is kept.
        HLog.setAvailable(true)
        super.onCreate(savedInstanceState)

        startService(Intent(applicationContext, RemoteVideoApiService::class.java))
        startService(Intent(applicationContext, UserInputService::class.java))

        // Each sprite bucket pairs a JSON file with its drawable; each skybox pairs an image with
        // its thumbnail and display name.
        resourcesManager.apply {
            addSpriteBucket("shell.json", R.drawable.shell)
            addSpriteBucket("keyboard.json", `in`.bravebex.media.R.drawable.keyboard)
            addSpriteBucket(
                "videoplayer.json", com.bravebex.video.R.drawable.videoplayer
            )
            addSpriteBucket(
                "emotions.json", com.bravebex.video.R.drawable.emotions
            )
            addSkyboxRes(R.drawable.skybox_mystic_forest, R.drawable.skybox_mystic_forest_tn, "Mystic forest")
            addSkyboxRes(com.bravebex.video.R.drawable.skybox_theater, com.bravebex.video.R.drawable.skybox_theater_tn, "Theater")
        }

        // Called last so the scene finds the buckets and skyboxes already registered.
        sceneManager.show(createScene())
    }

    protected open fun createScene(): Scene =
        SearchResultScene(sceneManager, resourcesManager, soundManager).apply {
            // Hidden because this is the first scene the activity shows.
            setBackButtonVisible(false)
            setPlaylistId("PLtnxBbkTDgElRh-BCouneCC19e5KjUobq", "VR Horror")
            configureVideoSource(RemoteVideoSourceConfiguration(2, 0))
        }
}
