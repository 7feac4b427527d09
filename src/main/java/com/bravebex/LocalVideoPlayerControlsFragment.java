/*
 * Extends the mode-aware player control bar for local video with a zoom button and a zoom panel
 * built like the base volume panel, with a hidden backing rectangle, in and out buttons and a
 * 0–100 bar. additionalInit resizes the bar and adds these controls, and performClick handles the
 * zoom ids only after the parent declines a click. While open, the volume panel and the zoom panel
 * each hide the other's entry button. updateMode shows the zoom button in the 2D, H3D and V3D
 * modes and hides it in the 360, 180 and 270 modes. Zoom changes go to the listener passed to
 * setListener(OnLocalVideoPlayerControlsListener).
 */
package com.bravebex;

import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.ProgressControl;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

public class LocalVideoPlayerControlsFragment extends PlayerControlsWithModesFragment {

    /**
     * Distinct from the base ids 1, 2, 40 and 50, so the base switch in performClick does not
     * claim them.
     */
    private static final int ID_VIDEO_ZOOM = 203;
    private static final int ID_VIDEO_ZOOM_IN = 204;
    private static final int ID_VIDEO_ZOOM_OUT = 205;

    protected interface OnAdditionalPlayerControlsListener
    {
        void onZoomChanged(float scale);
    }

    /**
     * Joins the mode listener with the zoom callback, so a single object passed to setListener
     * receives both.
     */
    public interface OnLocalVideoPlayerControlsListener
    extends OnPlayerControlsWitModesListener,OnAdditionalPlayerControlsListener
    {
    }

    /**
     * Set only by setListener(OnLocalVideoPlayerControlsListener); while it is null, the zoom
     * button opens nothing.
     */
    private OnAdditionalPlayerControlsListener zoomListener = null;

    private ButtonControl zoomButton;
    private RectangleControl zoomRectControl;
    private ButtonControl zoomInButton;
    private ButtonControl zoomOutButton;
    private ProgressControl zoomProgressControl;


    /**
     * Zoom in percent, from 0 to 100; it starts at 0 and moves in steps of 25.
     */
    private int zoomLevel = 0;
    private int zoomStep = VOLUME_STEP;
    /**
     * Whether the current mode allows the zoom button; actionHideVolumeBar reads it when it
     * restores the buttons.
     */
    private boolean zoomControlVisible = true;

    public LocalVideoPlayerControlsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setVolumeStep(float step)
    {
        // Converts a 0–1 fraction to percent before the base clamp, so 0.1 becomes 10 and 0.004
        // becomes 0 and then 1.
        setVolumeStep((int) (100f * step));
    }

    public void setListener(OnLocalVideoPlayerControlsListener listener)
    {
        // The base setListener overload still exists, and calling it leaves zoomListener unset,
        // which disables zoom.
        super.setListener(listener);
        zoomListener = listener;
    }

    @Override
    protected void additionalInit()
    {
        super.additionalInit();
        // Resizes the bar to 20.8 by 4.55 before reading the width, so the zoom controls are
        // placed against that width.
        setSize(BLOCK * 16f, BLOCK * 3.5f);
        final ResourcesManager resources = getResourcesManager();

        // lockControl comes from the parent; here it only gets new sprites.
        lockControl.setNormalSprite(resources.getSprite("view_mode_normal"));
        lockControl.setActiveSprite(resources.getSprite("view_mode_active"));

        final float width = getWidth();

        // Three quarters of the 20.8 width puts the zoom button at x 15.6 on the main row.
        zoomButton  = createButton(width * 3f / 4f, BLOCK * 2F, "zoom_normal_icon", "zoom_plus_icon_active", ID_VIDEO_ZOOM);

        // Plays the same role as volumeRectControl: it stays hidden and unfocusable until
        // showZoomControls, and losing focus after that closes the panel.
        zoomRectControl = new RectangleControl();
        zoomRectControl.setColor(1f, 1f, 1f);
        zoomRectControl.setPivot(0.5f, 0.5f);
        zoomRectControl.setAlpha(0.f);
        zoomRectControl.setFocusable(false);
        zoomRectControl.setPosition(width / 2.f, BLOCK * 2F, -0.1f);
        zoomRectControl.setDisableWhenTransparent(false);
        zoomRectControl.setVisible(false);
        zoomRectControl.setOnFocusListener(new OnControlFocus()
        {
            @Override
            public void onControlFocused(Control control)
            {
            }

            @Override
            public void onControlUnfocused(Control control)
            {
                if (control.isFocusable())
                {
                    hideZoomControls();
                }
            }
        });
        addControl(zoomRectControl);

        // Placed where the volume up and down buttons sit but shrunk to XBLOCK; z and alpha keep
        // them hidden until the panel opens.
        zoomInButton = createButton(width / 2F + (8.775F + BLOCK) / 2F, BLOCK * 2F, "zoom_normal_icon", "zoom_plus_icon_active", ID_VIDEO_ZOOM_IN);
        zoomInButton.setZ(-0.12f);
        zoomInButton.setAlpha(0f);
        zoomInButton.setSize(XBLOCK, XBLOCK);
        zoomOutButton = createButton(width / 2f - (8.775f + BLOCK) / 2f, BLOCK * 2F, "zoom_minus_icon", "zoom_minus_icon_active", ID_VIDEO_ZOOM_OUT);
        zoomOutButton.setZ(-0.12f);
        zoomOutButton.setAlpha(0.f);
        zoomOutButton.setSize(XBLOCK, XBLOCK);

        zoomProgressControl = new ProgressControl(getSceneManager(), getResourcesManager(), getSoundManager());
        zoomProgressControl.setSize(8.775f, BLOCK);
        zoomProgressControl.setPivot(0f, 0.5f);
        zoomProgressControl.setPosition(width / 2f - 8.775f / 2f, BLOCK * 2F, -0.1f);
        zoomProgressControl.setProgress(zoomLevel, 100l);
        zoomProgressControl.setProgressBarSprite(resources.getSprite("progress_selector"));
        zoomProgressControl.setProgressSprite(resources.getSprite("progress_background"), resources.getSprite("progress_background_select"));
        zoomProgressControl.setOnClickListener(new OnControlClick()
        {
            @Override
            public void click(Control control)
            {
                // Maps the bar position onto 0–100 and reports it through setZoom.
                setZoom((int) (100f * zoomProgressControl.getPosition()));
            }
        });
        zoomProgressControl.setAlpha(0f);
        addControl(zoomProgressControl);

    }

    @Override
    public void updateSize()
    {
        super.updateSize();

        final float width = getWidth();
        final float halfWidth = width / 2.f;

        // The same 11.7 by 1.95 backing as the volume panel, with the zoom bar recentred.
        zoomRectControl.setSize(9f * BLOCK, BLOCK * 1.5f);

        zoomProgressControl.setX(halfWidth - zoomProgressControl.getWidth() / 2);
    }

    @Override
    protected boolean performClick(Control control)
    {
        // The parent gets the first claim on a click; zoom ids are handled only when it returns
        // false, and any other id returns false for a further subclass.
        if (!super.performClick(control)) {
            switch ((int) control.getUid())
            {
                case ID_VIDEO_ZOOM:
                    // With no zoom listener the press still counts as handled but opens nothing.
                    if (zoomListener != null) {
                        showZoomControls();
                    }
                    break;
                case ID_VIDEO_ZOOM_IN:
                    changeZoom(zoomStep);
                    break;
                case ID_VIDEO_ZOOM_OUT:
                    changeZoom(-zoomStep);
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
        // Also hides the zoom button and zoom panel, so only the volume panel can be used.
        super.actionVolume();
        zoomButton.setTargetAlpha(0f);
        zoomButton.setClickable(false);

        zoomRectControl.setFocusable(false);
        zoomRectControl.setVisible(false);
    }

    @Override
    protected void actionHideVolumeBar()
    {
        super.actionHideVolumeBar();
        lockControl.setTargetAlpha(1f);
        // The zoom button fades back only if the mode allows it, and it stays unclickable
        // otherwise.
        if (zoomControlVisible)
            zoomButton.setTargetAlpha(1f);
        zoomButton.setClickable(zoomControlVisible);
        lockControl.setClickable(true);
        zoomRectControl.setVisible(false);
    }

    private void showZoomControls()
    {
        // Mirrors actionVolume for zoom: hides and disables the main row, enables the zoom panel,
        // and makes its rectangle focusable so that an unfocus calls hideZoomControls.
        volumeControl.setTargetAlpha(0f);
        playPauseControl.setTargetAlpha(0f);
        lockControl.setTargetAlpha(0f);
        zoomButton.setTargetAlpha(0f);
        volumeControl.setClickable(false);
        playPauseControl.setClickable(false);
        lockControl.setClickable(false);
        zoomButton.setClickable(false);
        volumeRectControl.setClickable(false);

        zoomProgressControl.setTargetAlpha(1f);
        zoomInButton.setTargetAlpha(1f);
        zoomInButton.setClickable(true);
        zoomOutButton.setTargetAlpha(1f);
        zoomOutButton.setClickable(true);
        zoomRectControl.setFocusable(true);
        zoomRectControl.setVisible(true);
        volumeRectControl.setVisible(false);
    }

    private void hideZoomControls()
    {
        // Restores the main row, including the zoom button, and disarms the zoom rectangle.
        volumeControl.setTargetAlpha(1f);
        playPauseControl.setTargetAlpha(1f);
        lockControl.setTargetAlpha(1f);
        zoomButton.setTargetAlpha(1f);
        volumeControl.setClickable(true);
        zoomButton.setClickable(true);
        playPauseControl.setClickable(true);
        lockControl.setClickable(true);

        zoomProgressControl.setTargetAlpha(0f);
        zoomInButton.setTargetAlpha(0f);
        zoomInButton.setClickable(false);
        zoomOutButton.setTargetAlpha(0f);
        zoomOutButton.setClickable(false);
        zoomRectControl.setFocusable(false);
        zoomRectControl.setVisible(false);
        volumeRectControl.setVisible(false);
    }

    protected void setVisibleZoomControl(boolean status)
    {
        zoomControlVisible = status;
        // Sets the alpha directly rather than through a target alpha.
        zoomButton.setAlpha(status ? 1f : 0f);
        zoomButton.setClickable(status);

    }

    private void setZoom(int zoom)
    {
        // Clamped like volume, but the listener receives the raw percent, so 75 arrives as 75f
        // rather than 0.75.
        zoom = Math.max(0, Math.min(100, zoom));
        if (zoomLevel != zoom)
        {
            zoomLevel = zoom;
            if (zoomProgressControl != null)
            {
                zoomProgressControl.setProgress(zoomLevel, (long) 100);
            }

            if (zoomListener != null)
            {
                zoomListener.onZoomChanged(zoomLevel);
            }
        }
    }

    private void changeZoom(int delta)
    {
        setZoom(zoomLevel + delta);
    }

    @Override
    protected void updateMode()
    {
        super.updateMode();
        // Modes that are not listed leave the zoom button as it was.
        switch (mode) {
            case VideoConstants.MODE_VIDEO_2D:
                setVisibleZoomControl(true);
                break;
            case VideoConstants.MODE_VIDEO_H3D:

                setVisibleZoomControl(true);
                break;
            case VideoConstants.MODE_VIDEO_V3D:
                setVisibleZoomControl(true);
                break;
            case VideoConstants.MODE_VIDEO_360:
            case VideoConstants.MODE_VIDEO_V360:
            case VideoConstants.MODE_VIDEO_180:
            case VideoConstants.MODE_VIDEO_270:
            case VideoConstants.MODE_VIDEO_H360:
            case VideoConstants.MODE_VIDEO_H180:
            case VideoConstants.MODE_VIDEO_V180:
            case VideoConstants.MODE_VIDEO_H270:
            case VideoConstants.MODE_VIDEO_V270:

                setVisibleZoomControl(false);
                break;
        }
    }

    public void clear() {
        // Resets only the position, which updates the time text and the seek bar; the duration
        // stays as it was.
        setPosition(0);
    }
}
