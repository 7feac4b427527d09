/*
 * Wraps an ExoPlayerWrapper in a scene control that shows video on a PlayerDisplayControl, with a
 * flat or curved progress bar and a glow frame arranged around it. Callers set the video type,
 * aspect ratio and flags before init(), which builds the child controls; playUrl() then posts
 * preparePlayer() to the main thread to build a renderer and a fresh player. Each frame,
 * onUpdate() attaches the display's SurfaceTexture once it exists and pushes the playback position
 * into both progress bars, while clicks on either bar seek through updateStreamPosition(). Video
 * types 2, 3 and 4 switch to a fixed-size display where only the curved bar can show. Player
 * callbacks land here and are forwarded to whichever external listeners have been set.
 */
package com.bravebex.remote.controls;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.animation.Interpolator;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.CurvedProgressControl;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.GlowingControl;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.PlayerDisplayControl;
import com.bravebex.common.controls.ProgressControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.utils.Constants;
import com.bravebex.common.utils.HLog;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import in.bravebex.media.exoplayer.DashRendererBuilder;
import in.bravebex.media.exoplayer.ExoPlayerWrapper;
import in.bravebex.media.exoplayer.ExtractorRendererBuilder;
import in.bravebex.media.exoplayer.WidevineTestMediaDrmCallback;

import java.io.IOException;
import java.util.List;

/**
 * Registers itself on the player for every callback interface it implements, so one object
 * receives all player events; onAudioCapabilitiesChanged is the only callback that is not passed
 * on.
 */
public class PlayerExoControl extends FrameLayout implements OnControlClick, AudioCapabilitiesReceiver.Listener,
    ExoPlayerWrapper.CaptionListener, ExoPlayerWrapper.Id3MetadataListener, ExoPlayerWrapper.InfoListener,
    ExoPlayerWrapper.InternalErrorListener, ExoPlayerWrapper.Listener {
    private static String logTag = PlayerExoControl.class.getSimpleName();

    /**
     * Edge length used on all three axes of the display when the video type is 2, 3 or 4, in place
     * of this control's own width and height.
     */
    private final float fixedSize;

    /**
     * Kept here so a mode set before init() still reaches the display control, which is created
     * later.
     */
    private int mode = 0;

    private PlayerDisplayControl displayControl = null;
    private ProgressControl progressControl = null;
    private CurvedProgressControl curvedProgressControl = null;
    private GlowingControl glowingControl = null;

    /**
     * Bound to the main looper, so player creation and release posted through it run on the main
     * thread whatever thread calls playUrl() or dismiss().
     */
    private Handler handler;

    private String videoUrl = null;
    private String audioUrl = null;

    private int videoType = 0;
    private boolean looping = false;
    private boolean autoplay = true;
    private boolean glowingVisible = true;
    private boolean progressVisible = true;
    private float aspectRatio = 1.7777f;
    private float volume = 1.0f;
    private boolean fakeParentFor360Video = true;

    // 0 - DASH with Widevine DRM, 3 - extractor-based playback
    private int rendererType = 3;
    private String drmLicenseUrl = "";
    private String drmToken = "";

    /**
     * Saved whenever a player is released and used as the start position of the next player, so
     * re-preparing resumes where playback stopped.
     */
    private long playbackPosition = 0;

    private ExoPlayerWrapper player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Set only when a new player is built, so prepare() runs once per player instance.
     */
    private boolean needsPrepare;

    private ExoPlayerWrapper.CaptionListener captionListener;
    private ExoPlayerWrapper.Id3MetadataListener id3Listener;
    private ExoPlayerWrapper.InternalErrorListener errorListener;
    private ExoPlayerWrapper.InfoListener infoListener;

    private ExoPlayerWrapper.Listener stateListener;

    public PlayerExoControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        fixedSize = 99.0f;

        // The main looper is used so that posted work runs on the same thread regardless of the
        // caller.
        handler = new Handler(Looper.getMainLooper());

        setVisibilityChecking(false);
    }

    public void setMode(final int mode) {
        this.mode = mode;

        if (displayControl != null) {
            displayControl.setMode(this.mode);
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void init() {
        super.init();

        // Width is derived from height, so aspectRatio must be set before init(); with height 9
        // and the default ratio, width becomes 9 * 1.7777 = 15.9993.
        setWidth(getHeight() * aspectRatio);

        displayControl = new PlayerDisplayControl();
        // video types 3, 4 and 2 are drawn at a fixed size instead of the control's bounds
        if (videoType == 3 ||
            videoType == 4 ||
            videoType == 2) {
            // The display is centred on its pivot and given the fixed size on x, y and z rather
            // than the flat bounds used for other types.
            ControlsBuilder.setBaseProperties(displayControl, 0, 0, 0, 0.5f, 0.5f, 0.5f, fixedSize, fixedSize, fixedSize);
        } else {
            ControlsBuilder.setBaseProperties(displayControl, 0, 0, 0, 0.5f, 0.5f, 0.5f, getWidth(), getHeight(), 0);
        }
        displayControl.setMode(mode);
        // A low sort index places the display before the progress bars, which use 20.
        displayControl.setSortIndex(-100);
        displayControl.setVideoType(videoType);
        displayControl.setVisibilityChecking(false);
        addControl(displayControl);

        if ((videoType == 3 ||
            videoType == 4 ||
            videoType == 2) &&
            fakeParentFor360Video) {
            displayControl.setParent(new ParentProvider() {
                @Override
                public float getAlpha() {
                    return PlayerExoControl.this.getAlpha();
                }

                @Override
                public void addControl(Control control) {
                    PlayerExoControl.this.addControl(control);
                }

                @Override
                public void removeControl(Control control) {
                    PlayerExoControl.this.removeControl(control);
                }

                @Override
                public Animation startAnimation(Animation animation, Entity entity, String name, Interpolator interpolator) {
                    return parent.startAnimation(animation, entity, name, interpolator);
                }

                @Override
                public void stopAnimation(String name) {
                    parent.stopAnimation(name);
                }
            });
        }

        final ResourcesManager resourceManager = getResourcesManager();
        progressControl = new ProgressControl(getSceneManager(), resourceManager, getSoundManager());
        progressControl.setSize(15.0f, 2f);
        progressControl.setPivot(0.5f, 0.5f);
        // Placed 2.5 units under the display's bottom edge, so it depends on the display's size
        // set just above.
        progressControl.setPosition(0.0f, displayControl.getBottom() + 2.5f, -0.2f);
        progressControl.setOnClickListener(this);
        progressControl.setProgressSprite(resourceManager.getSprite("progress_background"), resourceManager.getSprite("progress_background_select"));
        progressControl.setProgressBarSprite(resourceManager.getSprite("progress_selector"));
        progressControl.setSortIndex(20);
        // The flat bar shows only for types other than 2, 3 and 4, and only when progressVisible
        // is set; the curved bar below uses the opposite type test.
        progressControl.setVisible(videoType != 3 &&
            videoType != 4 &&
            videoType != 2 && progressVisible);
        addControl(progressControl);

        curvedProgressControl = new CurvedProgressControl(resourceManager);
        curvedProgressControl.setSize(15.0f, 2f);
        curvedProgressControl.setPivot(0.5f, 0.5f);
        // Sits at half this control's height, slightly further back on z than the flat bar.
        curvedProgressControl.setPosition(0.0f, getHeight() / 2f, -0.5f);
        curvedProgressControl.setOnClickListener(this);
        curvedProgressControl.setVisible((videoType == 3 ||
            videoType == 4 ||
            videoType == 2) && progressVisible);
        curvedProgressControl.setSortIndex(20);
        addControl(curvedProgressControl);

        glowingControl = new GlowingControl();
        // The glow frame is 4.5 units larger than the display on each axis and drawn behind it
        // through its sort index of -200.
        glowingControl.setSize(displayControl.getWidth() + 4.5f, displayControl.getHeight() + 4.5f);
        glowingControl.setPivot(0.5f, 0.5f);
        glowingControl.setPadding(2.25f, 0.1f);
        glowingControl.setZ(0.2f);
        // glowingVisible is read only here and in setVideoType, so changing it after init() has no
        // effect until the video type changes.
        glowingControl.setVisible(videoType != 3 &&
            videoType != 4 &&
            videoType != 2 && glowingVisible);
        glowingControl.setSortIndex(-200);
        addControl(glowingControl);
    }

    @Override
    public void onUpdate(final long delta) {
        super.onUpdate(delta);

        if (player != null) {
            // The surface is attached lazily because the display's SurfaceTexture may not exist
            // yet when the player is prepared; updateSurface retries every frame until it does.
            updateSurface();
            if(isPlaying()) {
                // Both values are divided by 100 before reaching the bars; 90000 ms of duration
                // and 45000 ms of position become 900 and 450.
                final long duration = player.getDuration() / 100;
                final long position = player.getCurrentPosition() / 100;
                progressControl.setProgress(position, duration);
                curvedProgressControl.setProgress((int) position, (int) duration);
            }
        }
    }

    private void updateSurface() {
        // Runs only while no texture has been captured, so after the first success each frame
        // skips it until preparePlayer or releasePlayer clears surfaceTexture again.
        if (surfaceTexture == null && player != null) {
            if (HLog.isAvailable()) {
                HLog.d(logTag, "updateSurface()");
            }
            surfaceTexture = displayControl.getSurfaceTexture();
            if (surfaceTexture != null) {
                // Any Surface left from an earlier texture is released before a new one is wrapped
                // around the current texture.
                if (surface != null) {
                    surface.release();
                }
                surface = new Surface(surfaceTexture);
                player.setSurface(surface);
            }
        }
    }

    @Override
    public void dismiss() {
        releasePlayer();

        super.dismiss();
    }

    /**
     * Stores both URLs, then defers player construction to the main thread; the URLs are read
     * later by buildRendererBuilder.
     */
    public void playUrl(final String url, final String audioUrl) {
        this.videoUrl = url;
        this.audioUrl = audioUrl;

        if (HLog.isAvailable()) {
            HLog.d(logTag, "playUrl: " + this.videoUrl + " audioUrl: " + this.audioUrl);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                preparePlayer();
            }
        });
    }

    public boolean isPlaying() {
        // False whenever no player exists, for example before playUrl's posted task has run or
        // after release.
        return player != null && player.isPlaying();
    }

    /**
     * Expects a fraction of the duration; nothing happens without a player or while the duration
     * is not positive, and any exception is printed and swallowed.
     */
    public void updateStreamPosition(final double percent) {
        try {
            if (player != null) {
                long duration = player.getDuration();
                if (HLog.isAvailable()) {
                    HLog.d(logTag, "updateStreamPosition, duration: " + duration + " percent: " + percent);
                }

                if (duration > 0) {
                    // Duration is truncated to whole hundreds of milliseconds before scaling; with
                    // duration 60000 and percent 0.5, 600 * 0.5 = 300, so the seek goes to 30000
                    // ms.
                    player.seekTo((long) ((float) percent * (duration / 100)) * 100, false);

                    // Reads the position back at once so the bars update even while paused, when
                    // onUpdate skips them; unlike onUpdate, these values are passed without
                    // division by 100.
                    final long position = (int) player.getCurrentPosition();
                    progressControl.setProgress(position, duration);
                    curvedProgressControl.setProgress((int) position, (int) duration);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void click(final Control control) {
        // Either bar reports where it was touched; negative values are ignored and no seek
        // happens.
        if (control == progressControl) {
            double percent = progressControl.getPosition();
            if (percent >= 0) {
                updateStreamPosition(percent);
            }
        } else if (control == curvedProgressControl) {
            double percent = curvedProgressControl.getPosition();
            if (percent >= 0) {
                updateStreamPosition(percent);
            }
        }
    }

    @Override
    public void onStop() {
        // Playback is paused before the base stop logic runs, so audio does not continue while the
        // control is stopped.
        onPause();
        super.onStop();
    }

    public void onPause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Toggles based on the player's own state, and does nothing if no player has been created yet.
     */
    public void onPlayOrPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    public void onPlay() {
        if (player != null) {
            player.play();
        }
    }

    /**
     * Picks the renderer from rendererType; any value other than 0 or 3 throws
     * IllegalStateException, which escapes preparePlayer on the main thread.
     */
    private ExoPlayerWrapper.RendererBuilder buildRendererBuilder() {
        ExoPlayerWrapper.RendererBuilder builder = null;
        switch (rendererType) {
            case 0:
                // The DASH path uses only the video URL, so a separate audio URL is ignored for
                // this renderer.
                builder = new DashRendererBuilder(getResourcesManager().getContext(),
                    Constants.getRandomUA(),
                    videoUrl, new WidevineTestMediaDrmCallback(drmLicenseUrl, drmToken));
                break;
            case 3:
                builder = new ExtractorRendererBuilder(getResourcesManager().getContext(),
                    Constants.getRandomUA(),
                    Uri.parse(videoUrl), TextUtils.isEmpty(audioUrl) ? null : Uri.parse(audioUrl));
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + rendererType);
        }
        return builder;
    }

    private void preparePlayer() {
        // An existing player is replaced, not reused: its position is saved so the new player can
        // seek back to it.
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }

        // Clearing the texture makes updateSurface attach the display's texture to the new player
        // on the next frame.
        surfaceTexture = null;
        if (player == null) {
            player = new ExoPlayerWrapper(buildRendererBuilder());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.setInternalErrorListener(this);
            // Volume and start position are applied before prepare() so the new player starts with
            // the stored settings.
            player.setVolume(volume);
            player.seekTo(playbackPosition, true);
            needsPrepare = true;
            player.setInfoListener(PlayerExoControl.this);
        }
        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
        }
        if (surfaceTexture != null) {
            player.setSurface(new Surface(surfaceTexture));
        }
        // Whether playback begins once buffered follows autoplay, which is read here at prepare
        // time, so it must be set before playUrl.
        player.setPlayWhenReady(autoplay);
    }

    /**
     * Release happens on the main thread through the handler; the player field stays set until
     * that posted task runs.
     */
    private synchronized void releasePlayer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        // The position is saved so a later playUrl resumes from it through
                        // preparePlayer.
                        playbackPosition = player.getCurrentPosition();
                        player.release();
                        player = null;
                    }
                    surfaceTexture = null;
                } catch (Exception ex) {
                    HLog.e(logTag, ex);
                }
            }
        });
    }

    public void setLooping(boolean isEnable) {
        looping = isEnable;
    }

    public void setAutoplay(boolean isEnable) {
        autoplay = isEnable;
    }

    public void setFakeParentFor360Video(boolean isEnable) {
        fakeParentFor360Video = isEnable;
    }

    public void setGlowingVisible(boolean isVisible) {
        glowingVisible = isVisible;
    }

    public void setProgressVisible(boolean isVisible) {
        // Unlike the glow flag, this updates both bars at once when they already exist, keeping
        // the flat and curved bars mutually exclusive by type.
        this.progressVisible = isVisible;
        if (progressControl != null) {
            progressControl.setVisible(videoType != 3 &&
                videoType != 4 &&
                videoType != 2 && this.progressVisible);
        }
        if (curvedProgressControl != null) {
            curvedProgressControl.setVisible((videoType == 3 ||
                videoType == 4 ||
                videoType == 2) && this.progressVisible);
        }
    }

    public void setOnStateChange(ExoPlayerWrapper.Listener listener) {
        stateListener = listener;
    }

    public float getVolume() {
        return this.volume;
    }

    public void setVolume(final float volume) {
        this.volume = volume;
        // Stored first so a player created later by preparePlayer picks up the same volume.
        if (player != null)
            player.setVolume(this.volume);
    }

    public long getPosition() {
        // Both getters return 0 while no player exists, so callers cannot tell "no player" from a
        // real zero.
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public void setMute(final boolean isMute) {
        // Unmuting always sets volume to 1, not to the value in use before muting.
        setVolume(isMute ? 0 : 1);
    }

    public void setVideoType(final int videoType) {
        // Setting the same type again does nothing, so the parent and visibility are not rebuilt
        // needlessly.
        if (this.videoType != videoType) {
            // True unless neither old nor new type is 2, 3 or 4: 0 to 1 gives false, 3 to 4 gives
            // true, 0 to 3 gives true.
            final boolean typeChanged = videoType == 3 != (this.videoType == 3) ||
                videoType == 4 != (this.videoType == 4) ||
                videoType == 2 != (this.videoType == 2);

            this.videoType = videoType;
            if (displayControl != null) {
                displayControl.setVideoType(this.videoType);

                // Display geometry is reset only when typeChanged is true; a switch between two
                // flat types keeps the current bounds.
                if (typeChanged) {
                    if (videoType == 3 ||
                        videoType == 4 ||
                        videoType == 2) {
                        ControlsBuilder.setBaseProperties(displayControl, 0, 0, 0, 0.5f, 0.5f, 0.5f, fixedSize, fixedSize, fixedSize);
                    } else {
                        ControlsBuilder.setBaseProperties(displayControl, 0, 0, 0, 0.5f, 0.5f, 0.5f, getWidth(), getHeight(), 0);
                    }
                }

                displayControl.setParent(videoType == 3 ||
                    videoType == 4 ||
                    videoType == 2
                    ? new ParentProvider() {
                    @Override
                    public float getAlpha() {
                        return PlayerExoControl.this.getAlpha();
                    }

                    @Override
                    public ResourcesManager getResourcesManager() {
                        return parent.getResourcesManager();
                    }

                    @Override
                    public void addControl(Control control) {
                        PlayerExoControl.this.addControl(control);
                    }

                    @Override
                    public void removeControl(Control control) {
                        PlayerExoControl.this.removeControl(control);
                    }

                    @Override
                    public Animation startAnimation(Animation animation, Entity entity, String name, Interpolator interpolator) {
                        return parent.startAnimation(animation, entity, name, interpolator);
                    }

                    @Override
                    public void stopAnimation(String name) {
                        parent.stopAnimation(name);
                    }
                } : getControlsGroupParent());
            }
            // Each child is null-checked because this may be called before init() has created
            // them; init() then reads the stored type itself.
            if (glowingControl != null) {
                glowingControl.setVisible(this.videoType != 3 &&
                    this.videoType != 4 &&
                    this.videoType != 2 && glowingVisible);
            }
            if (progressControl != null) {
                progressControl.setVisible(this.videoType != 3 &&
                    this.videoType != 4 &&
                    this.videoType != 2 && progressVisible);
            }
            if (curvedProgressControl != null) {
                curvedProgressControl.setVisible((this.videoType == 3 ||
                    this.videoType == 4 ||
                    this.videoType == 2) && progressVisible);
            }
        }
    }

    public void setAspectRatio(float ratio) {
        // Only read in init(), so a later change does not resize an already built control.
        aspectRatio = ratio;
    }

    /**
     * Each listener setter only stores the target; the callbacks below check for null at dispatch
     * time, so listeners may be set or replaced at any point.
     */
    public void setInternalErrorListener(ExoPlayerWrapper.InternalErrorListener listener) {
        errorListener = listener;
    }

    public void setInfoListener(ExoPlayerWrapper.InfoListener listener) {
        infoListener = listener;
    }

    public void setCaptionListener(ExoPlayerWrapper.CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(ExoPlayerWrapper.Id3MetadataListener listener) {
        id3Listener = listener;
    }

    @Override
    public void onCues(List<Cue> cues) {
        if (captionListener != null) {
            captionListener.onCues(cues);
        }
    }

    @Override
    public void onId3Metadata(List<Id3Frame> metadata) {
        if (id3Listener != null) {
            id3Listener.onId3Metadata(metadata);
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (stateListener != null) {
            stateListener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onError(Exception error) {
        if (stateListener != null) {
            stateListener.onError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (stateListener != null) {
            stateListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        if (infoListener != null) {
            infoListener.onVideoFormatEnabled(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs) {
        if (infoListener != null) {
            infoListener.onAudioFormatEnabled(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        if (infoListener != null) {
            infoListener.onDroppedFrames(count, elapsed);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (infoListener != null) {
            infoListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
        }
    }

    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
        if (infoListener != null) {
            infoListener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
        }
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
        if (infoListener != null) {
            infoListener.onLoadCompleted(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
        }
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
        if (infoListener != null) {
            infoListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
        }
    }

    @Override
    public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
        if (infoListener != null) {
            infoListener.onAvailableRangeChanged(sourceId, availableRange);
        }
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        if (errorListener != null) {
            errorListener.onRendererInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        if (errorListener != null) {
            errorListener.onAudioTrackInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        if (errorListener != null) {
            errorListener.onAudioTrackWriteError(e);
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (errorListener != null) {
            errorListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if (errorListener != null) {
            errorListener.onDecoderInitializationError(e);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if (errorListener != null) {
            errorListener.onCryptoError(e);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        if (errorListener != null) {
            errorListener.onLoadError(sourceId, e);
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        if (errorListener != null) {
            errorListener.onDrmSessionManagerError(e);
        }
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {

    }
}
