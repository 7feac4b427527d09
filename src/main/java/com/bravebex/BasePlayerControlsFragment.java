/*
 * Builds and manages an on-screen media player control bar: elapsed and total time, a title, a
 * seek bar, play/pause and volume buttons, and a volume panel that replaces those buttons while it
 * is open. init creates every control, calls the additionalInit hook for subclasses, then
 * invalidates the size so updateSize can lay the controls out against the current width. Each
 * button made by createButton plays a short pulse animation before it reaches performClick, which
 * dispatches on the button's uid and reports to the single OnBasePlayerControlsListener. Position,
 * duration, volume and playing state live in this class and are pushed to the controls when they
 * change. setPosition, setDuration, setVolume and setTitle check for missing controls, so they may
 * run before init.
 */
package com.bravebex;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.ProgressControl;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.utils.HLog;

import java.util.Locale;

public class BasePlayerControlsFragment extends FrameLayout
{
    /**
     * Layout unit for all sizes and positions; the derived sizes below come to 0.975, 0.65 and
     * 0.325 units.
     */
    public final static float BLOCK = 1.3f;
    public final static float XBLOCK = BLOCK * 0.75f;
    public final static float XXBLOCK = BLOCK * 0.5f;
    public final static float XXXBLOCK = XXBLOCK * 0.5f;

    /**
     * Default volume change per up or down press, in percent, so four presses span the full 0–100
     * range.
     */
    protected final static int VOLUME_STEP = 25;

    protected static final float BUTTON_CLICK_ALPHA = 0.5f;
    protected static final float BUTTON_CLICK_SCALE = 1.5f;
    protected static final long BUTTON_CLICK_DURATION = 100;

    /**
     * Uids given to buttons through createButton and matched in performClick; an id reused by a
     * subclass would be handled here first.
     */
    protected static final int ID_VOLUME = 1;
    protected static final int ID_PLAYPAUSE = 2;

    protected static final int ID_VOLUME_UP = 40;
    protected static final int ID_VOLUME_DOWN = 50;

    protected RectangleControl backgroundControl;

    protected TextboxControl positionControl;
    protected TextboxControl durationControl;
    protected TextboxControl titleControl;
    protected ProgressControl progressControl;

    protected ButtonControl volumeControl;
    protected ButtonControl playPauseControl;

    protected RectangleControl volumeRectControl;
    protected ButtonControl volumeUpControl;
    protected ButtonControl volumeDownControl;
    protected ProgressControl volumeBarControl;

    /**
     * Starts at 1, and setDuration accepts only positive values, so getProgress never divides by
     * zero.
     */
    protected long duration = 1;
    protected long position = 0;
    protected OnBasePlayerControlsListener baseControlsListener = null;
    protected IVolumeProvider volumeProvider = null;

    /**
     * Volume in percent, kept within 0–100 by every setter.
     */
    protected int volume = 100;
    protected int volumeStep = VOLUME_STEP;
    protected String title = null;

    protected boolean playing = false;

    /**
     * Callbacks to the owner of the controls; volume arrives as a 0–1 fraction and the seek value
     * is the progress bar's own position.
     */
    public interface OnBasePlayerControlsListener
    {
        void onPlayPauseClicked();

        void onVolumeChanged(float volume);

        void onProgressChanged(double newPosition);
    }

    /**
     * Queried each time the volume panel opens so the bar shows the current volume; its value is
     * read as a 0–1 fraction.
     */
    public interface IVolumeProvider
    {
        float getVolume();
    }

    public BasePlayerControlsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager)
    {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init()
    {
        super.init();

        ResourcesManager resources = getResourcesManager();

        backgroundControl = new RectangleControl();
        backgroundControl.setZ(0.2f);
        backgroundControl.setPivot(0.f, 0.f);
        backgroundControl.setColor(0.12f, 0.12f, 0.12f);
        backgroundControl.setAlpha(0.7f);
        // Auto-click is off and the listener below is empty, so a press on the background triggers
        // no action of its own.
        backgroundControl.setAutoClick(false);
        addControl(backgroundControl);

        backgroundControl.setOnClickListener(new OnControlClick()
        {
            @Override
            public void click(Control control)
            {
            }
        });

        positionControl = new TextboxControl();
        positionControl.setSize(0, XXBLOCK);
        positionControl.setTextColor(Color.WHITE);
        positionControl.setTextAutowidth(true);
        // formatTime(0) yields "0:00", which both time fields show until the first setPosition or
        // setDuration.
        String timeText = formatTime(0);
        positionControl.setText(timeText);
        addControl(positionControl);

        durationControl = new TextboxControl();
        durationControl.setSize(0, XXBLOCK);
        durationControl.setTextColor(Color.WHITE);
        durationControl.setTextAutowidth(true);
        durationControl.setText(timeText);
        addControl(durationControl);

        titleControl = new TextboxControl();
        titleControl.setSize(0, XXBLOCK);
        titleControl.setTextColor(0xFFA0A0A0);
        titleControl.setTextAutowidth(true);
        // Applies a title that was set before init; after init, setTitle writes to the control
        // directly.
        if (!TextUtils.isEmpty(title)) titleControl.setText(title);
        addControl(titleControl);

        progressControl = new ProgressControl(getSceneManager(), resources, getSoundManager());
        // The width minus XXBLOCK, with x at XXXBLOCK, leaves a 0.325 margin on each side.
        progressControl.setSize(getWidth() - XXBLOCK, BLOCK);
        progressControl.setProgressBarHeight(XBLOCK);
        progressControl.setPivot(0F, 0.5F);
        progressControl.setX(XXXBLOCK);
        progressControl.setProgressBarSprite(resources.getSprite("progress_selector"));
        progressControl.setProgressSprite(resources.getSprite("progress_background"), resources.getSprite("progress_background_select"));
        progressControl.setProgress(position, duration);
        progressControl.setOnClickListener(new OnControlClick()
        {
            @Override
            public void click(Control control)
            {
                if (baseControlsListener != null)
                {
                    // Passes the bar's position through unscaled; the volume bar below multiplies
                    // the same getter by 100.
                    baseControlsListener.onProgressChanged(progressControl.getPosition());
                }
            }
        });
        addControl(progressControl);

        final float width = getWidth();

        // Play/pause sits 1.95 units left of centre (BLOCK plus 0.65) and volume sits at centre,
        // both on the row at y = 2.6.
        playPauseControl = createButton(width / 2f - BLOCK - 0.65f, BLOCK * 2F, "play_icon_normal", "play_icon_active", ID_PLAYPAUSE);
        volumeControl = createButton(width / 2f, BLOCK * 2F, "sound_icon_normal", "sound_icon_active", ID_VOLUME);

        // Backing for the volume panel, hidden and unfocusable at first; actionVolume makes it
        // visible and focusable, and losing focus after that closes the panel.
        volumeRectControl = new RectangleControl();
        volumeRectControl.setColor(1f, 1f, 1f);
        volumeRectControl.setPivot(0.5f, 0.5f);
        volumeRectControl.setAlpha(0.f);
        volumeRectControl.setFocusable(false);
        volumeRectControl.setPosition(width / 2.f, BLOCK * 2F, -0.1f);
        volumeRectControl.setDisableWhenTransparent(false);
        volumeRectControl.setVisible(false);
        volumeRectControl.setOnFocusListener(new OnControlFocus()
        {
            @Override
            public void onControlFocused(Control control)
            {
            }

            @Override
            public void onControlUnfocused(Control control)
            {
                // The rectangle is focusable only while the panel is open, so an unfocus while it
                // is closed does nothing.
                if (control.isFocusable())
                {
                    actionHideVolumeBar();
                }
            }
        });
        addControl(volumeRectControl);

        // The down and up buttons sit half of (bar width 8.775 + BLOCK), which is 5.0375 units,
        // either side of centre, just outside the bar; z −0.12 and alpha 0 keep them out of the
        // main row until the panel opens.
        volumeDownControl = createButton(width / 2f - (8.775f + BLOCK) / 2f, BLOCK * 2F, "sound_dec_icon_normal", "sound_dec_icon_active", ID_VOLUME_DOWN);
        volumeDownControl.setZ(-0.12f);
        volumeDownControl.setAlpha(0.f);
        volumeUpControl = createButton(width / 2F + (8.775F + BLOCK) / 2F, BLOCK * 2F, "sound_inc_icon_normal", "sound_inc_icon_active", ID_VOLUME_UP);
        volumeUpControl.setZ(-0.12f);
        volumeUpControl.setAlpha(0f);

        volumeBarControl = new ProgressControl(getSceneManager(), getResourcesManager(), getSoundManager());
        volumeBarControl.setSize(8.775f, BLOCK);
        volumeBarControl.setPivot(0f, 0.5f);
        // With a left pivot at centre minus half its 8.775 width, the bar is centred; updateSize
        // repeats this x when the width changes.
        volumeBarControl.setPosition(width / 2f - 8.775f / 2f, BLOCK * 2F, -0.1f);
        volumeBarControl.setProgress(volume, 100l);
        volumeBarControl.setProgressBarSprite(resources.getSprite("progress_selector"));
        volumeBarControl.setProgressSprite(resources.getSprite("progress_background"), resources.getSprite("progress_background_select"));
        volumeBarControl.setOnClickListener(new OnControlClick()
        {
            @Override
            public void click(Control control)
            {
                // Maps the bar position onto 0–100 and goes through actionSetVolume, so the value
                // is clamped and reported; for example, 0.437 gives 43.
                actionSetVolume((int) (100f * volumeBarControl.getPosition()));
            }
        });
        volumeBarControl.setAlpha(0f);
        addControl(volumeBarControl);

        // Subclasses add their controls here; the hook runs after every base control exists and
        // before the size is invalidated.
        additionalInit();

        invalidateSize();
    }

    @Override
    public void updateSize()
    {
        // Dereferences controls created in init, so it must not run before init.
        super.updateSize();

        final float width = getWidth();
        final float halfWidth = width / 2.f;

        backgroundControl.setSize(width, getHeight());

        positionControl.setPosition(XXXBLOCK, XXXBLOCK, 0);
        // A right pivot at width − 0.325 right-aligns the duration text to the same margin that
        // the position text uses on the left.
        durationControl.setPivot(1F, 0F);
        durationControl.setPosition(width - XXXBLOCK, XXXBLOCK, 0);
        titleControl.setPivot(0.5F, 0F);
        titleControl.setPosition(halfWidth, XXXBLOCK, 0);
        titleControl.setGravityCenter();

        progressControl.setPosition(XXXBLOCK, BLOCK, -0.1f);

        // 9 × BLOCK by 1.5 × BLOCK, or 11.7 by 1.95, which covers the bar and both volume buttons,
        // whose outer edges lie 5.6875 from centre.
        volumeRectControl.setSize(9f * BLOCK, BLOCK * 1.5f);

        volumeBarControl.setX(halfWidth - volumeBarControl.getWidth() / 2);
    }

    /**
     * Empty hook called by init; the local video subclass calls super first and then adds its own
     * controls.
     */
    protected void additionalInit()
    {
    }

    protected TextboxControl createButtonLabel(float x, float y, String caption)
    {
        // Adds a centred white caption whose top edge sits at y, with text half a BLOCK high.
        TextboxControl control = new TextboxControl();
        control.setPivot(0.5f, 0f);
        control.setSize(0, BLOCK * 0.5f);
        control.setTextColor(Color.WHITE);
        control.setTextAutowidth(true);
        control.setGravityCenter();
        control.setPosition(x, y, 0f);
        control.setText(caption);
        addControl(control);

        return control;
    }

    protected ButtonControl createButton(float x, float y, String sprite_normal, String sprite_active, int uid)
    {
        final ResourcesManager resources = getResourcesManager();

        // Creates a square button, BLOCK on each side, centred on (x, y) and tagged with uid for
        // performClick; an empty sprite name leaves that sprite unset.
        ButtonControl control = new ButtonControl();
        control.setUid(uid);
        control.setPivot(0.5f, 0.5f);
        control.setPosition(x, y, 0f);
        control.setSize(BLOCK, BLOCK);
        if (!TextUtils.isEmpty(sprite_normal)) control.setNormalSprite(resources.getSprite(sprite_normal));
        if (!TextUtils.isEmpty(sprite_active)) control.setActiveSprite(resources.getSprite(sprite_active));
        control.setOnClickListener(new OnControlClick()
        {
            @Override
            public void click(Control control)
            {
                // Clicks go through the pulse animation, and the action itself runs when the
                // animation stops.
                animateButtonClick(control);
            }
        });
        addControl(control);

        return control;
    }

    // Pulses the button, then performs its action; performs it directly if the animation can't start.
    private void animateButtonClick(final Control control)
    {
        // Without a parent there is nothing to run the animation on, so the click is performed at
        // once instead of being lost.
        if (parent == null)
        {
            HLog.e("control", "can't start animation without parent ");
            performClick(control);
            return;
        }

        ResourcesManager resourcesManager = null;

        resourcesManager = parent.getResourcesManager();
        // With no resources manager there is no interpolator; otherwise it decelerates when this
        // fragment's alpha is above its target alpha and accelerates when it is not.
        Interpolator interpolator = resourcesManager == null ? null : getAlpha() > target_alpha ? resourcesManager.getDecelerateInterpolator() : resourcesManager.getAccelerateInterpolator();

        // Runs once for 100 ms, and a null result from startAnimation counts as failure; the name
        // is "click" plus the fragment's hash code, so every button of this fragment shares it.
        if (parent.startAnimation(new Animation()
        {
            @Override
            public long getStartDelay()
            {
                return 0;
            }

            @Override
            public int getLoops()
            {
                return 1;
            }

            @Override
            public long getDuration()
            {
                return BUTTON_CLICK_DURATION;
            }

            @Override
            public void onStart(Entity target)
            {
            }

            @Override
            public void onAnimate(Entity target, float factor)
            {

                // In the first half the button scales from 1 toward 1.5 and fades toward 0.5
                // alpha; in the second half both return to 1.
                if (factor < 0.5f)
                {
                    target.setScale(Utilities.interpolate(factor, 0f, 0.5f, 1f, BUTTON_CLICK_SCALE));
                    target.setAlpha(Utilities.interpolate(factor, 0f, 0.5f, 1f, BUTTON_CLICK_ALPHA));
                }
                else
                {
                    target.setScale(Utilities.interpolate(factor, 0.5f, 1f, BUTTON_CLICK_SCALE, 1f));
                    target.setAlpha(Utilities.interpolate(factor, 0.5f, 1f, BUTTON_CLICK_ALPHA, 1f));
                }
            }

            @Override
            public void onStop(Entity target)
            {
                // Only a finished run reaches the action; onCancelled is empty, so a cancelled
                // pulse performs no click.
                performClick((Control) target);
            }

            @Override
            public void onCancelled(Entity target)
            {
            }
        }, control, "click" + hashCode(), interpolator) == null)
        {
            HLog.e("control", "can't start animation");
            performClick(control);
        }
    }

    protected boolean performClick(Control control)
    {
        boolean handled = true;
        // Returns false for an unknown uid, so an overriding subclass can call super first and
        // handle its own ids only when false comes back.
        switch ((int) control.getUid())
        {
            case ID_PLAYPAUSE:
                if (baseControlsListener != null)
                {
                    baseControlsListener.onPlayPauseClicked();
                }
                break;

            case ID_VOLUME:
                actionVolume();
                break;

            case ID_VOLUME_UP:
                // With volume at 90 and the step at 25 this asks for 115, which actionSetVolume
                // clamps to 100.
                actionChangeVolume(volumeStep);
                break;

            case ID_VOLUME_DOWN:
                actionChangeVolume(-volumeStep);
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    protected void actionChangeVolume(int delta)
    {
        actionSetVolume(volume + delta);
    }

    protected void actionSetVolume(int newVolume)
    {
        // Clamps, then updates and notifies only on a real change, so pressing up at 100 sends no
        // callback; the listener receives volume / 100, so 75 becomes 0.75.
        newVolume = Math.max(0, Math.min(100, newVolume));
        if (volume != newVolume)
        {
            volume = newVolume;
            if (volumeBarControl != null)
            {
                volumeBarControl.setProgress(volume, (long) 100);
            }

            if (baseControlsListener != null)
            {
                baseControlsListener.onVolumeChanged((float) volume / 100f);
            }
        }
    }

    protected void actionVolume()
    {
        // Hides and disables the main buttons and shows the panel; making the rectangle focusable
        // last arms its unfocus listener so it can close the panel.
        volumeControl.setTargetAlpha(0f);
        playPauseControl.setTargetAlpha(0f);
        volumeControl.setClickable(false);
        playPauseControl.setClickable(false);

        volumeRectControl.setVisible(true);

        if (volumeProvider != null)
        {
            // Resyncs from the provider without a listener callback, because setVolume does not
            // call the listener.
            setVolume(volumeProvider.getVolume());
        }

        volumeBarControl.setTargetAlpha(1f);
        volumeUpControl.setTargetAlpha(1f);
        volumeUpControl.setClickable(true);
        volumeDownControl.setTargetAlpha(1f);
        volumeDownControl.setClickable(true);
        volumeRectControl.setFocusable(true);
    }

    protected void actionHideVolumeBar()
    {
        // Reverses actionVolume; clearing focusable keeps a later unfocus from running this again.
        volumeControl.setTargetAlpha(1f);
        playPauseControl.setTargetAlpha(1f);
        volumeControl.setClickable(true);
        playPauseControl.setClickable(true);

        volumeRectControl.setVisible(false);

        volumeBarControl.setTargetAlpha(0f);
        volumeUpControl.setTargetAlpha(0f);
        volumeUpControl.setClickable(false);
        volumeDownControl.setTargetAlpha(0f);
        volumeDownControl.setClickable(false);
        volumeRectControl.setFocusable(false);
    }

    public void setDuration(long duration)
    {
        // Ignores zero, negative and unchanged values, which keeps duration positive for
        // getProgress.
        if (this.duration != duration && duration > 0)
        {
            this.duration = duration;
            if (durationControl != null)
            {
                durationControl.setText(formatTime(this.duration));
            }

            if (progressControl != null)
            {
                progressControl.setProgress(this.position, this.duration);
            }
        }
    }

    public void setPosition(long position)
    {
        // The change check uses the raw value and the clamp to [0, duration] comes after it; with
        // duration 600, a call with 700 stores and shows 600 ("10:00").
        if (this.position != position)
        {
            if (position < 0)
            {
                position = 0;
            }
            else if (position > duration)
            {
                position = duration;
            }

            this.position = position;
            if (positionControl != null)
            {
                positionControl.setText(formatTime(this.position));
            }

            if (progressControl != null)
            {
                progressControl.setProgress(this.position, this.duration);
            }
        }
    }

    public long getPosition()
    {
        return position;
    }

    public float getProgress()
    {
        // Fraction of the way through; for example, position 150 of duration 600 gives 0.25.
        return (float) position / (float) duration;
    }

    public float getProgressWidth()
    {
        return progressControl.getWidth();
    }

    protected void updatePlayPause()
    {
        final ResourcesManager resources = getResourcesManager();
        // While playing, the button shows pause icons; otherwise it shows play icons.
        if (playing)
        {
            playPauseControl.setActiveSprite(resources.getSprite("pause_icon_active"));
            playPauseControl.setNormalSprite(resources.getSprite("pause_icon_normal"));
        }
        else
        {
            playPauseControl.setActiveSprite(resources.getSprite("play_icon_active"));
            playPauseControl.setNormalSprite(resources.getSprite("play_icon_normal"));
        }
    }

    public void setVolume(int volume)
    {
        // Clamps like actionSetVolume but never calls the listener; actionVolume uses it to mirror
        // the provider's value.
        this.volume = Math.max(0, Math.min(100, volume));
        if (volumeBarControl != null)
        {
            volumeBarControl.setProgress(this.volume, (long) 100);
        }
    }

    public void setVolume(float volume)
    {
        // Truncates, so 0.999 becomes 99 and 1.5 clamps to 100.
        setVolume((int) (100f * volume));
    }

    public void setVolumeStep(int step)
    {
        // Keeps each step between 1 and 100, so 0 becomes 1 and 250 becomes 100.
        volumeStep = Math.max(1, Math.min(100, step));
    }

    public void setTitle(String title)
    {
        this.title = title;
        if (titleControl != null)
        {
            titleControl.setText(this.title);
        }
    }

    // Formats a time in seconds as h:mm:ss, or m:ss when under an hour.
    private String formatTime(long duration)
    {
        // 3725 gives hours 1, minutes 2 and seconds 5, printed as "1:02:05", and 125 prints
        // "2:05"; Locale.ENGLISH keeps the digits Latin whatever the device locale is.
        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = duration % 60;

        if (hours > 0)
        {
            return String.format(
                    Locale.ENGLISH,
                    "%d:%02d:%02d",
                    hours,
                    minutes,
                    seconds);
        }
        else
        {
            return String.format(
                    Locale.ENGLISH,
                    "%d:%02d",
                    minutes,
                    seconds);
        }
    }

    public void setListener(OnBasePlayerControlsListener listener)
    {
        // Replaces any earlier listener; null turns off every callback.
        baseControlsListener = listener;
    }

    public void setVolumeProvider(IVolumeProvider volumeProvider)
    {
        this.volumeProvider = volumeProvider;
    }

    public void setPlaying(boolean playing)
    {
        // The sprites are swapped only when the state actually changes.
        if (this.playing != playing)
        {
            this.playing = playing;
            updatePlayPause();
        }
    }
}
