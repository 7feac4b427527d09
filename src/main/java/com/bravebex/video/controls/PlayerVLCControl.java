/*
 * Shows a libVLC-played video inside the scene, drawing it on a PlayerDisplayControl child and,
 * for most video types, framing it with a GlowingControl. playUrl and playFile rebuild the LibVLC
 * and MediaPlayer through createPlayer and pass a new Media to playMedia. Playback starts only
 * once onUpdate, run every frame, finds the display's SurfaceTexture and attaches it as the video
 * output. When a stream is replaced, the previous fractional position is kept in pendingPosition
 * and re-applied each frame until the new stream reaches it. Video types 2, 3 and 4 give the
 * display a fixed cube size and its own parent provider, and hide the glow.
 */
package com.bravebex.video.controls;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.GlowingControl;
import com.bravebex.common.controls.PlayerDisplayControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerVLCControl extends FrameLayout {

    /**
     * Glow visibility for types other than 2, 3 and 4; read only in init or when setVideoType
     * changes the type.
     */
    private boolean glowingVisible = true;

    @NonNull
    private AudioManager audioManager = null;

    /**
     * Highest music stream index, read in the constructor; volume values 0..1 are mapped onto
     * 0..maxVolume.
     */
    private int maxVolume = 1;

    @NonNull
    private LibVLC libVlc = null;
    @NonNull
    private MediaPlayer mediaPlayer;
    @Nullable
    private Media media = null;
    /**
     * Non-null only while attached to the current player's video output; cleared on release so the
     * next player attaches again.
     */
    private SurfaceTexture surfaceTexture;
    @NonNull
    private PlayerDisplayControl playerDisplay = null;
    /**
     * Fractional position 0..1 to seek back to after a stream is replaced; 0 or below means
     * nothing is pending.
     */
    private float pendingPosition = -1.0f;
    @NonNull
    private GlowingControl glowingControl = null;
    /**
     * Zoom level; applyZoom maps 0..100 onto 0..5 extra size units.
     */
    private float zoom = 0;

    @NonNull
    private ArrayList<String> options = new ArrayList<>();
    @NonNull
    private ArrayList<String> mediaOptions = new ArrayList<>();
    /**
     * Edge length of the fixed display used for video types 2, 3 and 4.
     */
    private final float baseSize = 99f;
    private int mode = 0;
    private int videoType = 0;

    @Nullable
    private String audioOutput = "opensles_android";

    @Nullable
    private OnStateChange stateListener = null;
    private static float minExtraSize = 0.0f;
    private static float maxExtraSize = 5.0f;
    private static String TAG = PlayerVLCControl.class.getCanonicalName();
    private final float glowPadding = 2.25f;
    /**
     * Width to height ratio, about 16:9, used for the control width and the 1024-pixel-high video
     * buffer.
     */
    private float aspectRatio = 1.7777F;

    /**
     * At the end of a stream any pending seek is dropped and the player is stopped and rewound, so
     * the next play starts from the beginning. On Opening the player volume is set to full. The
     * state listener is called for every event type.
     */
    private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            final PlayerVLCControl playerControl = PlayerVLCControl.this;

            if (event.type == MediaPlayer.Event.EndReached) {
                playerControl.pendingPosition = -1.0f;
                try {
                    playerControl.mediaPlayer.stop();
                    playerControl.mediaPlayer.setPosition(0);
                } catch (Exception e) {
                    HLog.e(TAG, e);
                }
            } else if (event.type == MediaPlayer.Event.Opening) {
                playerControl.mediaPlayer.setVolume(100);
            }

            if (stateListener != null) {
                stateListener.onPlayStateChanged();
            }
        }
    };

    /**
     * Stored for init and forwarded at once when the display exists, so it may be called before or
     * after init.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (playerDisplay != null) {
            playerDisplay.setMode(this.mode);
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void init() {
        super.init();
        // Width follows the current height at aspectRatio; a height of 9 gives a width of about
        // 16.
        setWidth(getHeight() * aspectRatio);
        playerDisplay = new PlayerDisplayControl();

        // video types 2, 3 and 4 use a fixed-size display without the glow frame
        if (videoType == 3
                || videoType == 4
                || videoType == 2) {
            ControlsBuilder.setBaseProperties(playerDisplay, 0, 0, 0, 0.5f, 0.5f,
                    0.5f, baseSize, baseSize, baseSize);
        } else {
            ControlsBuilder.setBaseProperties(playerDisplay, 0, 0, 0, 0.5f, 0.5f,
                    0.5f, getWidth(), getHeight(), 0);
        }
        playerDisplay.setMode(mode);
        playerDisplay.setVideoType(videoType);
        playerDisplay.setSortIndex(-100);
        playerDisplay.setVisibilityChecking(false);
        addControl(playerDisplay);

        if (videoType == 3
                || videoType == 4
                || videoType == 2) {
            // For these types the display gets a provider that takes alpha and child add and
            // remove from this control and passes animations to this control's parent.
            playerDisplay.setParent(new ParentProvider() {
                @Override
                public float getAlpha() {
                    return PlayerVLCControl.this.getAlpha();
                }

                @Override
                public void addControl(final Control control) {
                    PlayerVLCControl.this.addControl(control);
                }

                @Override
                public void removeControl(final Control control) {
                    PlayerVLCControl.this.removeControl(control);
                }

                @Override
                public Animation startAnimation(final Animation animation, final Entity entity, final String animationId, final Interpolator interpolator) {
                    return parent.startAnimation(animation, entity, animationId, interpolator);
                }

                @Override
                public void stopAnimation(final String animationId) {
                    parent.stopAnimation(animationId);
                }
            });
        }

        glowingControl = new GlowingControl();
        // The glow is the display size plus glowPadding on every side; a 16 x 9 display gives a
        // 20.5 x 13.5 glow.
        glowingControl.setSize(playerDisplay.getWidth() + glowPadding * 2F,
                playerDisplay.getHeight() + glowPadding * 2F);
        glowingControl.setPivot(0.5f, 0.5f);
        glowingControl.setSortIndex(-200);
        glowingControl.setPadding(glowPadding, 0.1f);
        glowingControl.setZ(0.2f);
        glowingControl.setVisible((videoType == 3
                || videoType == 4
                || videoType == 2) ? false : glowingVisible);
        addControl(glowingControl);
    }

    /**
     * Default LibVLC options, replaced wholesale by setOptions; the music stream maximum is read
     * once here for volume mapping.
     */
    public PlayerVLCControl(@NonNull final SceneManager sceneManager,
                            @NonNull final ResourcesManager resourcesManager,
                            @NonNull final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        options.add("--audio-time-stretch");
        options.add("-vvv");

        setVisibilityChecking(false);
        audioManager = (AudioManager) resourcesManager.getContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onUpdate(long elapsedTime) {
        super.onUpdate(elapsedTime);

        if (mediaPlayer != null) {
            updateSurface();

            if (mediaPlayer.isPlaying()) {
                if (pendingPosition > 0) {
                    if (mediaPlayer.getMedia() == media) {
                        if (surfaceTexture != null && mediaPlayer.isSeekable()) {
                            float position = mediaPlayer.getPosition();
                            if (position >= pendingPosition) {
                                pendingPosition = -1;
                            } else {
                                mediaPlayer.setPosition(pendingPosition);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches the output once per player: after attaching, the early return holds until
     * releasePlayer clears surfaceTexture. If the display has no texture yet, the next frame
     * retries.
     */
    private void updateSurface() {
        if (surfaceTexture != null || media == null || mediaPlayer == null) {
            return;
        }

        HLog.d(TAG, "updateSurface()");
        surfaceTexture = playerDisplay.getSurfaceTexture();
        if (surfaceTexture != null) {
            // Fixed 1024-pixel height; width is 1024 * 1.7777 truncated to 1820, and the VLC
            // window and texture buffer get the same size.
            int height = 1024;
            int width = (int) (height * aspectRatio);
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setWindowSize(width, height);
            surfaceTexture.setDefaultBufferSize(width, height);
            vout.setVideoSurface(surfaceTexture);
            vout.attachViews();
            // playMedia deferred playback while no surface existed; this starts it with the stored
            // Media.
            playMedia(media);
        }
    }

    @Override
    public void dismiss() {
        // Native player resources are freed before the base dismiss.
        releasePlayer();
        super.dismiss();
    }

    /**
     * Remembers the Media and adds mediaOptions to it. It is set on the player and played only
     * when a surface is attached; otherwise updateSurface calls this again later.
     */
    private void playMedia(@NonNull final Media media) {
        HLog.d(TAG, "playMedia, surfaceTexture: " + surfaceTexture);
        this.media = media;
        if (mediaOptions != null) {
            for (final String o : mediaOptions) {
                this.media.addOption(o);
            }
        }

        if (surfaceTexture != null) {
            mediaPlayer.setMedia(this.media);
            mediaPlayer.play();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes only when a player exists and has not been released.
        if (isLoaded())
            onPlay();
    }

    @Override
    public void onStop() {
        // Pauses before the base stop runs.
        onPause();
        super.onStop();
    }

    /**
     * Null or empty URLs are ignored. The old player's position is read before createPlayer
     * releases it and becomes pendingPosition for onUpdate; with no previous player it is -1 and
     * nothing is restored. Failures are logged, not thrown.
     */
    public void playUrl(@Nullable final String streamUrl) {
        HLog.d(TAG, "playUrl: " + streamUrl);
        if (TextUtils.isEmpty(streamUrl)) {
            return;
        }

        try {
            float lastPosition = -1f;
            if (mediaPlayer != null) {
                lastPosition = mediaPlayer.getPosition();
            }

            createPlayer();
            playMedia(new Media(libVlc, Uri.parse(streamUrl)));
            pendingPosition = lastPosition;
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            HLog.e(TAG, "Illegal argument on playing video", iae);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            HLog.e(TAG, "Illegal state on playing video", ise);
        } catch (Exception e) {
            e.printStackTrace();
            HLog.e(TAG, "Exception on playing video", e);
        }
    }

    /**
     * Takes effect at the next createPlayer; the list is kept as given, so later changes by the
     * caller also apply.
     */
    public void setOptions(@NonNull final ArrayList<String> options) {
        this.options = options;
    }

    public void setMediaOptions(@NonNull final ArrayList<String> options) {
        mediaOptions = options;
    }

    /**
     * Builds the Media from a path string; unlike playUrl it restores no earlier position, and
     * errors are only logged.
     */
    public void playFile(@NonNull final String fileName) {
        try {
            createPlayer();
            playMedia(new Media(libVlc, fileName));
        } catch (Exception e) {
            HLog.e("Exc", e.toString());
            e.printStackTrace();
        }
    }

    public boolean isLoaded() {
        return mediaPlayer != null && !mediaPlayer.isReleased();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && !mediaPlayer.isReleased() && mediaPlayer.isPlaying();
    }

    /**
     * The value goes straight to setPosition, which takes libVLC's 0..1 fraction of the length, so
     * 0.5 seeks to the middle.
     */
    public void updateStreamPosition(double percents) {
        try {
            HLog.d(TAG, "updateStreamPosition, percent: " + percents);
            if (mediaPlayer != null) {
                if (HLog.isAvailable()) {
                    int duration = (int) (mediaPlayer.getLength() / 100L);
                    HLog.d(TAG, "updateStreamPosition, duration: " + duration +
                            " position: " + mediaPlayer.getPosition());
                }

                mediaPlayer.setPosition((float) percents);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies only when playback was running and is now paused.
     */
    public void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (stateListener != null) {
                stateListener.onPlayStateChanged();
            }
        }
    }

    /**
     * With no live player it recreates one and a new Media from the stored Media's URI, without
     * notifying the listener; otherwise it toggles between play and pause and notifies.
     */
    public void onPlayOrPause() {
        if (mediaPlayer == null || mediaPlayer.isReleased()) {
            if (media != null) {
                final Uri uri = media.getUri();
                createPlayer();
                playMedia(new Media(libVlc, uri));
            }
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.play();
            }

            if (stateListener != null) {
                stateListener.onPlayStateChanged();
            }
        }
    }

    public void onPlay() {
        if (mediaPlayer !=null && !mediaPlayer.isPlaying()) {
            mediaPlayer.play();
            if (stateListener != null) {
                stateListener.onPlayStateChanged();
            }
        }
    }

    public void setAudioOutput(@Nullable final String audioOutput) {
        this.audioOutput = audioOutput;
    }

    public void setGlowingVisible(final boolean isVisible) {
        this.glowingVisible = isVisible;
    }

    public void setOnStateChange(@Nullable final OnStateChange listener) {
        this.stateListener = listener;
    }

    public float getVolume() {
        // Maps the system music stream index from 0..maxVolume to 0..1 through
        // Utilities.interpolate; the player's own volume is not read.
        return Utilities.interpolate(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0, maxVolume, 0f, 1f);
    }

    public void setVolume(final float volume) {
        // Changes the device music stream volume, so all audio on that stream is affected; the
        // mapped value is truncated to an int, and flag 0 shows no system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) Utilities.interpolate(volume, 0, 1, 0, maxVolume), 0);
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(final float zoom) {
        // Skips the resize when the value is unchanged.
        if (zoom != this.zoom) {
            this.zoom = zoom;
            applyZoom();
        }
    }

    /**
     * Needs init to have created playerDisplay and glowingControl. The extra size is added to the
     * control's width and the display's height, and the glow is resized around the display as in
     * init.
     */
    private void applyZoom() {
        final float extraSize = Utilities.interpolate(zoom, 0, 100, minExtraSize, maxExtraSize);
        setWidth(getHeight() * aspectRatio + extraSize);
        playerDisplay.setSize(getWidth(), extraSize + getHeight());
        glowingControl.setSize(playerDisplay.getWidth() + glowPadding * 2f,
                playerDisplay.getHeight() + glowPadding * 2f);
    }

    public long getPosition() {
        // Current time in milliseconds as reported by libVLC, or 0 without a player.
        return mediaPlayer != null ? mediaPlayer.getTime() : 0;
    }

    public long getDuration() {
        return mediaPlayer != null ? mediaPlayer.getLength() : 0;
    }

    public void setMute(final boolean isMute) {
        // Goes through setVolume, so unmuting sets the music stream to its maximum, not to the
        // level before muting.
        setVolume(isMute ? 0 : 1f);
    }

    public int getVideoType() {
        return videoType;
    }

    /**
     * Because the types differ, needChangeParent is true whenever the old or new type is 2, 3 or
     * 4; 0 to 1 keeps the display size, 3 to 4 or 0 to 2 resets it. The parent is replaced on
     * every change, and the glow is hidden for types 2, 3 and 4.
     */
    public void setVideoType(final int videoType) {
        if (this.videoType != videoType) {
            final boolean needChangeParent = (videoType == 3) != (this.videoType == 3)
                || (videoType == 4) != (this.videoType == 4)
                || (videoType == 2) != (this.videoType == 2);

            this.videoType = videoType;
            if (playerDisplay != null) {
                playerDisplay.setVideoType(this.videoType);

                if (needChangeParent) {
                    if (videoType == 3
                            || videoType == 4
                            || videoType == 2) {
                        ControlsBuilder.setBaseProperties(playerDisplay, 0, 0, 0, 0.5f, 0.5f,
                                0.5f, baseSize, baseSize, baseSize);
                    } else {
                        ControlsBuilder.setBaseProperties(playerDisplay, 0, 0, 0, 0.5f, 0.5f,
                                0.5f, getWidth(), getHeight(), 0);
                    }
                }

                // Types 2, 3 and 4 get a provider routing alpha and child changes to this control
                // and resources and animations to its parent; other types go back to the controls
                // group parent.
                playerDisplay.setParent((this.videoType == 3
                        || this.videoType == 4
                        || this.videoType == 2) ? new ParentProvider() {
                    @Override
                    public float getAlpha() {
                        return PlayerVLCControl.this.getAlpha();
                    }

                    @Override
                    public ResourcesManager getResourcesManager() {
                        return parent.getResourcesManager();
                    }

                    @Override
                    public Animation startAnimation(final Animation animation,
                                                    final Entity entity,
                                                    final String animationId,
                                                    final Interpolator interpolator) {

                        return parent.startAnimation(animation, entity, animationId, interpolator);
                    }

                    @Override
                    public void stopAnimation(final String animationId) {
                        parent.stopAnimation(animationId);
                    }

                    @Override
                    public void addControl(final Control control) {
                        PlayerVLCControl.this.addControl(control);
                    }

                    @Override
                    public void removeControl(final Control control) {
                        PlayerVLCControl.this.removeControl(control);
                    }
                } : getControlsGroupParent());
            }

            if (glowingControl != null) {
                glowingControl.setVisible((this.videoType == 3
                        || this.videoType == 4
                        || this.videoType == 2) ? false : glowingVisible);
            }
        }
    }

    public PlayerDisplayControl getPlayerDisplayControl() {
        return playerDisplay;
    }

    /**
     * Always frees the previous player first, then builds a LibVLC from the current options and a
     * MediaPlayer with the chosen audio output, event listener and full volume. An exception is
     * only logged, which can leave libVlc or mediaPlayer null.
     */
    private void createPlayer() {
        releasePlayer();
        try {
            libVlc = new LibVLC(getResourcesManager().getContext(), options);
            mediaPlayer = new MediaPlayer(libVlc);
            if (!TextUtils.isEmpty(audioOutput)) {
                mediaPlayer.setAudioOutput(audioOutput);
            }
            mediaPlayer.setEventListener(eventListener);
            mediaPlayer.setVolume(100);

        } catch (Exception e) {
            HLog.e("Error creating player!", e.toString());
        }
    }

    /**
     * Does nothing when no LibVLC exists. Listeners are detached and playback stopped before the
     * Media is released, then the player and finally the LibVLC. Clearing surfaceTexture makes
     * updateSurface attach the next player's output.
     */
    private synchronized void releasePlayer() {
        if (libVlc == null) {
            return;
        }

        final Media media = mediaPlayer.getMedia();

        if (media != null) {
            media.setEventListener(null);
            mediaPlayer.setEventListener(null);
            mediaPlayer.stop();
            mediaPlayer.setMedia(null);
            media.release();
        }

        mediaPlayer.release();
        try {
            libVlc.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        libVlc = null;
        surfaceTexture = null;
        mediaPlayer = null;
    }

    /**
     * Called after play or pause changes and after every player event.
     */
    public interface OnStateChange {
        void onPlayStateChanged();
    }
}
