/*
 * Adds a lock button and a video-mode button with a label to the base player controls. Clicks that
 * the base performClick does not consume are matched by uid and passed to the mode listener as
 * onLockClicked or onModeClicked. setMode stores a mode code and swaps the mode button's sprites
 * to one of five icon pairs. Opening the volume control hides the lock button and blocks its
 * clicks. Hiding the volume bar shows it again.
 */
package com.bravebex;

import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.video.R;

public class PlayerControlsWithModesFragment extends BasePlayerControlsFragment
{
    /**
     * Callbacks for the two extra buttons. They are merged into OnPlayerControlsWitModesListener
     * so that one object serves both the base controls and these buttons.
     */
    protected interface OnModeControlsListener
    {
        void onModeClicked();
        void onLockClicked();
    }

    public interface OnPlayerControlsWitModesListener extends OnBasePlayerControlsListener, OnModeControlsListener
    {

    }

    /**
     * performClick matches control.getUid() against these uids. A uid that the base performClick
     * already consumes would never reach that switch.
     */
    protected static final int ID_LOCK = 101;
    protected static final int ID_MODE = 102;

    protected OnModeControlsListener modeControlsListener;
    protected ButtonControl modeControl;
    protected TextboxControl modeLabelControl;
    protected ButtonControl lockControl;
    /**
     * Starts as 2D, which matches the 2D sprites that additionalInit gives the mode button, so
     * startup needs no updateMode call.
     */
    protected int mode = VideoConstants.MODE_VIDEO_2D;

    public PlayerControlsWithModesFragment(final SceneManager sceneManager,
                                           final ResourcesManager resourcesManager,
                                           final SoundManager soundManager)
    {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setListener(final OnPlayerControlsWitModesListener listener)
    {
        super.setListener(listener);
        modeControlsListener = listener;
    }

    public void setMode(final int mode)
    {
        // Only a real change calls updateMode. updateMode uses modeControl, so it relies on
        // additionalInit having already run.
        if(this.mode != mode)
        {
            this.mode = mode;
            updateMode();
        }
    }

    @Override
    protected void additionalInit()
    {
        super.additionalInit();

        final float width = getWidth();

        // Positions are in scene units. For a width of 10, the lock button is at x = 6.95 and the
        // mode button at x = 8.7, both at y = 2.6. The label sits under the mode button at y =
        // 3.25.
        lockControl = createButton(width / 2f + 1.3f + 0.65f,
                2.6f, "show_icon_normal", "show_icon_active", ID_LOCK);
        modeControl = createButton(width - 0.65f - 0.65f,
                2.6f, "2d_view_mode", "2d_view_mode_active", ID_MODE);

        modeLabelControl = createButtonLabel(modeControl.getX(), 3.25f,
                getResourcesManager().getString(R.string.video_mode));
    }

    @Override
    protected boolean performClick(final Control control)
    {
        // The base class gets the first chance at the click. A matched uid returns true even when
        // no listener is set, and an unknown uid returns false.
        if(!super.performClick(control))
        {
            switch((int) control.getUid())
            {
                case ID_LOCK:
                    if(modeControlsListener != null)
                    {
                        modeControlsListener.onLockClicked();
                    }
                    break;

                case ID_MODE:
                    if(modeControlsListener != null)
                    {
                        modeControlsListener.onModeClicked();
                    }
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    @Override
    protected void actionVolume()
    {
        super.actionVolume();

        lockControl.setTargetAlpha(0f);
        lockControl.setClickable(false);
    }

    @Override
    protected void actionHideVolumeBar()
    {
        super.actionHideVolumeBar();

        lockControl.setTargetAlpha(1f);
        lockControl.setClickable(true);
    }

    protected void updateMode()
    {
        final ResourcesManager resourcesManager = getResourcesManager();

        // A mode code with no case here leaves the button's current sprites unchanged.
        switch(mode)
        {
            case VideoConstants.MODE_VIDEO_2D:
                modeControl.setActiveSprite(resourcesManager.getSprite("2d_view_mode_active"));
                modeControl.setNormalSprite(resourcesManager.getSprite("2d_view_mode"));
                break;

            case VideoConstants.MODE_VIDEO_180:
            case VideoConstants.MODE_VIDEO_270:
            case VideoConstants.MODE_VIDEO_360:
                modeControl.setActiveSprite(resourcesManager.getSprite("spherical_icon_active"));
                modeControl.setNormalSprite(resourcesManager.getSprite("spherical_icon_normal"));
                break;

            case VideoConstants.MODE_VIDEO_V180:
            case VideoConstants.MODE_VIDEO_V270:
            case VideoConstants.MODE_VIDEO_V360:
            case VideoConstants.MODE_VIDEO_H180:
            case VideoConstants.MODE_VIDEO_H270:
            case VideoConstants.MODE_VIDEO_H360:
                modeControl.setActiveSprite(resourcesManager.getSprite("spherical_3d_icon_active"));
                modeControl.setNormalSprite(resourcesManager.getSprite("spherical_3d_icon_normal"));
                break;

            case VideoConstants.MODE_VIDEO_H3D:
                modeControl.setActiveSprite(resourcesManager.getSprite("hor_3d_view_active"));
                modeControl.setNormalSprite(resourcesManager.getSprite("hor_3d_view_mode_normal"));
                break;

            case VideoConstants.MODE_VIDEO_V3D:
                modeControl.setActiveSprite(resourcesManager.getSprite("vert_3d_view_mode_active"));
                modeControl.setNormalSprite(resourcesManager.getSprite("vert_3d_view_mode"));
                break;
        }
    }
}
