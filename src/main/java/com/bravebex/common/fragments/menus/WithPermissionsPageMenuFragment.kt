/*
 * Page menu that hides its normal content until every permission in a configurable list is
 * granted. While any permission is missing, update shows a button and puts a message in the
 * inherited empty label instead of running the parent update. Clicking the button posts a
 * PermissionsRequestEvent on the default EventBus for a subscriber to act on. Permission state is
 * read again from the system on each update, so a grant shows up on the next update with no extra
 * call.
 */
package com.bravebex.common.fragments.menus

import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.bravebex.common.R
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.ViewControl
import com.bravebex.common.events.PermissionsRequestEvent
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager

import de.greenrobot.event.EventBus

open class WithPermissionsPageMenuFragment<ItemFragment : Control>(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : LoadingPageMenuFragment<ItemFragment>(sceneManager, resourcesManager, soundManager) {
    protected val eventBus = EventBus.getDefault()
    /**
     * Runtime permission names checked by hasPermissions; while empty, the check always passes and
     * update always defers to the parent.
     */
    var permissions = emptyList<String>()
    var permissionRequiredMessage: String?

    init {
        permissionRequiredMessage = resourcesManager.getString(R.string.permission_required)
    }

    protected lateinit var permissionRequireButton: ViewControl

    /**
     * The button is built and added to the controls before the parent init runs.
     */
    override fun init() {
        permissionRequireButton = ViewControl(resourcesManager)
        ControlsBuilder.setBaseProperties(permissionRequireButton, width / 2, height / 2 + 1.5f, -1f, 0.5f, 0.5f, 6f, 1.2f)
        permissionRequireButton.setFixedSize(6f, 1.2f)
        permissionRequireButton.setLayoutId(R.layout.permissions_require_button)
        permissionRequireButton.setOnInflateListener(object : ViewControl.OnViewInflateListener {
            override fun OnViewInflated(inflatedView: View) {
                val title = permissionRequireButton.findViewById(R.id.title) as TextView
                title.text = resourcesManager.getString(R.string.permission_require_button)
            }
        })
        permissionRequireButton.setOnFocusListener(object : OnControlFocus {
            override fun onControlFocused(control: Control) {
                // Focus enlarges the button to 1.1 times its size, and unfocus returns it to 1.
                permissionRequireButton.setTargetScale(1.1f)
            }

            override fun onControlUnfocused(control: Control) {
                permissionRequireButton.setTargetScale(1f)
            }
        })
        permissionRequireButton.setOnClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                eventBus.post(PermissionsRequestEvent())
            }
        })

        addControl(permissionRequireButton)

        super.init()
    }

    override fun update() {
        // While permissions are missing the parent update is skipped entirely, so the list content
        // is not refreshed; once they are granted the button is hidden with alpha 0 rather than
        // removed.
        if(!hasPermissions()) {
            permissionRequireButton.alpha = 1f
            emptyLabel.alpha = 1f
            emptyLabel.text = permissionRequiredMessage
        }
        else {
            permissionRequireButton.alpha = 0f
            super.update()
        }
    }

    fun hasPermissions(): Boolean {
        // Returns false at the first permission not reported as PERMISSION_GRANTED; an empty list
        // returns true.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(resourcesManager.context,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }
}
