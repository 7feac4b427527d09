/*
 * Hosts an ExoPlayerWrapper inside a scene control and renders its video onto a
 * PlayerDisplayControl texture framed by a GlowingControl. playUrl stores the URLs and posts
 * preparePlayer to the main looper. preparePlayer builds a DASH, HLS or extractor renderer from
 * contentType, seeks to resumePosition and starts playback. After that, each onUpdate calls
 * updateSurface until the display offers a SurfaceTexture, which is wrapped and attached to the
 * player. releasePlayer, also posted to the main looper and called from dismiss, tears down the
 * player and surface and resets the resume point. Player callbacks are forwarded unchanged to
 * whichever optional listeners have been set.
 */
package com.bravebex.remote.fragments;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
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
import com.google.android.exoplayer.util.Util;

import in.bravebex.media.exoplayer.DashRendererBuilder;
import in.bravebex.media.exoplayer.ExoPlayerWrapper;
import in.bravebex.media.exoplayer.ExtractorRendererBuilder;
import in.bravebex.media.exoplayer.HlsRendererBuilder;
import in.bravebex.media.exoplayer.WidevineTestMediaDrmCallback;

import java.io.IOException;
import java.util.List;

/**
 * Control for displaying a video
 */

public class ExoPlayerControl extends FrameLayout
        implements AudioCapabilitiesReceiver.Listener, ExoPlayerWrapper.CaptionListener, ExoPlayerWrapper.Id3MetadataListener, ExoPlayerWrapper.InfoListener, ExoPlayerWrapper.InternalErrorListener, ExoPlayerWrapper.Listener {

    private static String TAG = ExoPlayerControl.class.getSimpleName();

    /**
     * Texture taken from playerDisplay. It stays null until updateSurface finds one, and it is
     * reset to null whenever the player is rebuilt or released so that the next frame reattaches
     * it.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Surface wrapping surfaceTexture. It is released and nulled together with the texture, so no
     * surface outlives its player.
     */
    private Surface surface;

    /**
     * Created on the main thread by preparePlayer and cleared by the posted release. While it is
     * null the playback calls do nothing and the getters return 0.
     */
    private ExoPlayerWrapper player;
    private final Context context;

    /**
     * Kept here so that init() can apply a mode set before playerDisplay exists.
     */
    private int mode = 0;

    /**
     * Bound to the main looper, so preparePlayer and the release work run on the main thread
     * whatever thread the caller is on.
     */
    private Handler handler;

    /**
     * Optional downstream listeners. Each may be null, and then the matching callbacks are
     * dropped.
     */
    private ExoPlayerWrapper.CaptionListener captionListener;
    private ExoPlayerWrapper.Id3MetadataListener metadataListener;
    private ExoPlayerWrapper.InternalErrorListener internalErrorListener;
    private ExoPlayerWrapper.InfoListener infoListener;
    private ExoPlayerWrapper.Listener stateListener;

    /**
     * Created in init() and null before that, which is why setMode and setVideoType check it.
     */
    private PlayerDisplayControl playerDisplay = null;
    private GlowingControl glowControl = null;

    private String contentUrl = null;
    private String audioUrl = null;

    // video types 2, 3 and 4 are drawn on a large surrounding surface
    private int videoType = 0;
    private boolean glowingVisible = true;
    /**
     * Only read in init() and applyZoom(), so a later change only shows up on the next zoom
     * change.
     */
    private float aspectRatio = 1.7777f;
    /**
     * Read only in init(), where it decides whether a sphere-type display gets the forwarding
     * parent.
     */
    private boolean fakeParentEnabled = true;
    /**
     * Position carried across a player rebuild in preparePlayer. releasePlayer resets it to 0.
     */
    private long resumePosition = 0;

    /**
     * Range of extra width that applyZoom maps the 0..100 zoom onto.
     */
    private static float minExtraWidth = 0f;
    private static float maxExtraWidth = 5f;
    private float zoom = 0;
    /**
     * Chooses the renderer builder at the next preparePlayer. Util.TYPE_OTHER falls through to the
     * extractor path.
     */
    private int contentType = Util.TYPE_OTHER;

    /**
     * Margin added on each side of the display to size the glow, so the glow is 4.5 units larger
     * in each dimension.
     */
    private final float defaultPadding = 2.25f;
    /**
     * Used for all three size arguments when the video type is 2, 3 or 4.
     */
    private final float largeSize = 90f + 9f;

    private AudioManager audioManager = null;
    /**
     * Top STREAM_MUSIC index, read once in the constructor and used as the upper end of the 0..1
     * volume mapping.
     */
    private int maxVolume = 1;


    public ExoPlayerControl(final SceneManager sceneManager,
                            final ResourcesManager resourceManager,
                            final SoundManager soundManager, Context context) {

        super(sceneManager, resourceManager, soundManager);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        setVisibilityChecking(false);
    }

    /**
     * Stores the mode and pushes it to the display at once if init() has already created it.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (playerDisplay != null) {
            playerDisplay.setMode(this.mode);
        }
    }

    @Override
    public void init() {
        super.init();

        // Width follows height and aspect ratio. For example, a height of 9 gives 9 * 1.7777 ≈
        // 16.0.
        setWidth(getHeight() * aspectRatio);

        playerDisplay = new PlayerDisplayControl();
        // Types 2, 3 and 4 give the display largeSize (99) for every size argument. Other types
        // get this control's width and height, with 0 as the third size.
        if (videoType == 3 || videoType == 4 || videoType == 2) {
            ControlsBuilder.setBaseProperties(      playerDisplay,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.5f,
                    0.5f,
                    0.5f,
                    largeSize,
                    largeSize,
                    largeSize);
        } else {
            ControlsBuilder.setBaseProperties(      playerDisplay,
                    0.0f,
                    0.0f,
                    0.0f,
                    0.5f,
                    0.5f,
                    0.5f,
                    getWidth(),
                    getHeight(),
                    0f);
        }
        playerDisplay.setMode(mode);
        playerDisplay.setVideoType(videoType);
        // Sort index -1000 against the glow's -200 fixes the order of the two children.
        playerDisplay.setSortIndex(-1000);
        playerDisplay.setVisibilityChecking(false);
        addControl(playerDisplay);
        // The forwarding parent reports this control's alpha and adds or removes children here,
        // but passes animations to this control's own parent.
        if (videoType == 3 || videoType == 4 || videoType == 2) {
            if (fakeParentEnabled) {
                playerDisplay.setParent(new ParentProvider() {

                    @Override
                    public float getAlpha() {
                        return ExoPlayerControl.this.getAlpha();
                    }

                    @Override
                    public void addControl(Control control) {
                        ExoPlayerControl.this.addControl(control);
                    }

                    @Override
                    public void removeControl(Control control) {
                        ExoPlayerControl.this.removeControl(control);
                    }

                    @Override
                    public Animation startAnimation(Animation animation, Entity sender, String name, Interpolator previousAnimationInterpolator) {
                        return parent.startAnimation(animation, sender, name, previousAnimationInterpolator);
                    }

                    @Override
                    public void stopAnimation(String name) {
                        parent.stopAnimation(name);
                    }
                });
            }
        }

        glowControl = new GlowingControl();
        // A 16 x 9 display, for example, yields a 20.5 x 13.5 glow.
        glowControl.setSize(playerDisplay.getWidth() + defaultPadding * 2, playerDisplay.getHeight() + defaultPadding * 2);
        glowControl.setPivot(0.5f, 0.5f);
        glowControl.setSortIndex(-200);
        glowControl.setPadding(defaultPadding, 0.1f);
        glowControl.setZ(0.2f);
        // Hidden for types 2, 3 and 4 whatever glowingVisible says.
        glowControl.setVisible(videoType != 3 && videoType != 4 && videoType != 2 && glowingVisible);
        addControl(glowControl);
    }

    @Override
    public void onUpdate(final long deltaTimeInMs) {
        super.onUpdate(deltaTimeInMs);
        if (player != null) {
            updateSurface();
        }
    }

    /**
     * Attaches only once per player: after surfaceTexture is set, this returns at once until
     * preparePlayer or releasePlayer clears it. If the display has no texture yet, the field stays
     * null and the next frame tries again.
     */
    private void updateSurface() {
        if (surfaceTexture == null) {
            if (player != null) {
                HLog.d(TAG, "updateSurface()");
                surfaceTexture = playerDisplay.getSurfaceTexture();
                if (surfaceTexture != null) {
                    surface = new Surface(surfaceTexture);
                    player.setSurface(surface);
                }
            }
        }
    }

    @Override
    public void dismiss() {
        // The release itself is posted to the main thread, so it may still be pending when
        // super.dismiss() runs.
        releasePlayer();
        super.dismiss();
    }

    /**
     * Posting defers preparePlayer to the main thread. Calling again before it runs overwrites the
     * URLs, and each posted run rebuilds the player with whatever URLs are current at that moment.
     */
    public void playUrl(String contentUrl, String audioUrl) {
        this.contentUrl = contentUrl;
        this.audioUrl = audioUrl;

        HLog.d(TAG, "playUrl: " + this.contentUrl + " audioUrl: " + this.audioUrl);

        handler.post(new Runnable() {
            @Override
            public void run() {
                preparePlayer();
            }
        });
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Seeks to a fraction of the duration. The duration is divided by 100 with integer division,
     * scaled by position, truncated to long and multiplied back by 100. For a duration of 200000
     * and a position of 0.5: 2000 * 0.5 = 1000, then 100000. A duration of 0 or less does nothing,
     * and any exception is printed and swallowed.
     */
    public void updateStreamPosition(double position) {
        try {
            if (player != null) {
                long duration = player.getDuration();
                HLog.d(TAG, "updateStreamPosition, duration: " + duration + " percent: " + position);
                if (duration > 0) {
                    long pos = (long) (((float) (duration / 100)) * ((float) position));
                    player.seekTo(pos * 100, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Toggles based on the wrapper's own playing state, and does nothing without a player.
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
     * Picks the builder from contentType: DASH with a WidevineTestMediaDrmCallback built from two
     * nulls, HLS, or, for any other type, an extractor that can also take a separate audio URI.
     * Each call asks Constants for a fresh user-agent string.
     */
    private ExoPlayerWrapper.RendererBuilder buildRendererBuilder() {
        ExoPlayerWrapper.RendererBuilder builder;
        switch (contentType) {
            case Util.TYPE_DASH:
                builder = new DashRendererBuilder(context, Constants.getRandomUA(), contentUrl,
                        new WidevineTestMediaDrmCallback(null, null));
                break;
            case Util.TYPE_HLS:
                builder = new HlsRendererBuilder(context, Constants.getRandomUA(), contentUrl);
                break;
            default:
                builder = new ExtractorRendererBuilder(context, Constants.getRandomUA(),
                        Uri.parse(contentUrl), !TextUtils.isEmpty(audioUrl) ? Uri.parse(audioUrl) : null);
                break;
        }
        return builder;
    }

    /**
     * Replaces any running player and keeps its position, so the new player resumes there.
     * resumePosition holds the last replaced player's position, or 0 if none was replaced since
     * releasePlayer.
     */
    private void preparePlayer() {
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
        // Cleared so that updateSurface() attaches the display texture to the new player.
        surfaceTexture = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Registers this control for every callback. The downstream listeners are read at each
        // callback, so they can be set or swapped after this point.
        player = new ExoPlayerWrapper(buildRendererBuilder());
        player.addListener(this);
        player.setCaptionListener(this);
        player.setMetadataListener(this);
        player.setInternalErrorListener(this);
        // Seeking before prepare sets the start point, which is 0 on first play or after a
        // release.
        player.seekTo(resumePosition, true);
        player.setInfoListener(this);
        player.prepare();
        if (surfaceTexture != null) {
            player.setSurface(new Surface(surfaceTexture));
        }
        // Playback starts as soon as the player is ready. The surface is attached separately by
        // updateSurface on a later frame.
        player.setPlayWhenReady(true);
    }

    /**
     * synchronized only covers the post. The teardown runs later on the main thread and resets
     * resumePosition to 0, so the next playUrl starts from the beginning. Teardown failures are
     * logged, not rethrown.
     */
    public synchronized void releasePlayer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                    surfaceTexture = null;
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    resumePosition = 0;
                } catch (Exception e) {
                    HLog.e(TAG, e);
                }
            }
        });
    }

    /**
     * Only consulted in init(). setVideoType installs the forwarding parent for types 2, 3 and 4
     * whatever this flag holds.
     */
    public void setFakeParentFor360Video(boolean fakeParentEnabled) {
        this.fakeParentEnabled = fakeParentEnabled;
    }

    /**
     * Read in init() and setVideoType(), so it has no effect on an existing glow until one of them
     * runs.
     */
    public void setGlowingVisible(boolean glowingVisible) {
        this.glowingVisible = glowingVisible;
    }

    /**
     * Set listener for player state events
     */
    public void setOnStateChange(ExoPlayerWrapper.Listener l) {
        stateListener = l;
    }

    /**
     * Reads the device's music-stream volume, not a per-player level, mapped from 0..maxVolume
     * onto 0..1.
     */
    public float getVolume() {
        return Utilities.interpolate(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0, maxVolume, 0.0f, 1.0f);
    }

    /**
     * Changes the device-wide STREAM_MUSIC volume. The mapped value is cast to int, dropping
     * fractional steps, and flags of 0 request no volume UI.
     */
    public void setVolume(float volume) {
        int localVolume = (int) Utilities.interpolate(volume, 0.0f, 1.0f, 0, maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, localVolume, 0);
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Resizes only when the value actually changes. It needs init() to have run first, since
     * applyZoom uses playerDisplay and glowControl.
     */
    public void setZoom(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            applyZoom();
        }
    }

    /**
     * The same extra amount is added to the control's width and to the display's height, and then
     * the glow is resized around the new display.
     */
    private void applyZoom() {
        float localExtraWidth = Utilities.interpolate(zoom, 0, 100, minExtraWidth, maxExtraWidth);
        setWidth(getHeight() * aspectRatio + localExtraWidth);
        playerDisplay.setSize(getWidth(), getHeight() + localExtraWidth);
        glowControl.setSize(playerDisplay.getWidth() + defaultPadding * 2, playerDisplay.getHeight() + defaultPadding * 2);
    }

    /**
     * Both getters return 0 when there is no player.
     */
    public long getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /**
     * Acts only on a real change. sphereChanged is true whenever the old or new type is 2, 3 or 4,
     * including a move between two of them, and then the size layout is reapplied. The display's
     * parent is replaced every time.
     */
    public void setVideoType(int videoType) {
        if (this.videoType != videoType) {
            boolean sphereChanged = (videoType == 3) != (this.videoType == 3)
                    || (videoType == 2) != (this.videoType == 2)
                    || (videoType == 4) != (this.videoType == 4);
            this.videoType = videoType;
            if (playerDisplay != null) {
                playerDisplay.setVideoType(this.videoType);
                if (sphereChanged) {
                    if (videoType == 3 || videoType == 4 || videoType == 2) {
                        ControlsBuilder.setBaseProperties(   playerDisplay,
                                0.0f,
                                0.0f,
                                0.0f,
                                0.5f,
                                0.5f,
                                0.5f,
                                largeSize,
                                largeSize,
                                largeSize);
                    } else {
                        ControlsBuilder.setBaseProperties(   playerDisplay,
                                0.0f,
                                0.0f,
                                0.0f,
                                0.5f,
                                0.5f,
                                0.5f,
                                getWidth(),
                                getHeight(),
                                0f);
                    }
                }
                // Unlike the parent set in init(), this one also supplies getResourcesManager from
                // this control's parent, and it is installed without checking fakeParentEnabled.
                // Other types get the group parent back.
                playerDisplay.setParent(videoType == 3 || videoType == 4 || videoType == 2 ? new ParentProvider() {

                    @Override
                    public float getAlpha() {
                        return ExoPlayerControl.this.getAlpha();
                    }

                    @Override
                    public ResourcesManager getResourcesManager() {
                        return parent.getResourcesManager();
                    }

                    @Override
                    public Animation startAnimation(Animation animation, Entity sender, String name, Interpolator previousAnimationInterpolator) {
                        return parent.startAnimation(animation, sender, name, previousAnimationInterpolator);
                    }

                    @Override
                    public void stopAnimation(String name) {
                        parent.stopAnimation(name);
                    }

                    @Override
                    public void addControl(Control control) {
                        ExoPlayerControl.this.addControl(control);
                    }

                    @Override
                    public void removeControl(Control control) {
                        ExoPlayerControl.this.removeControl(control);
                    }

                } : getControlsGroupParent());
            }
            // Glow visibility follows the same rule as in init().
            if (glowControl != null) {
                glowControl.setVisible(videoType != 3 && videoType != 4 && videoType != 2 && glowingVisible);
            }
        }
    }


    /**
     * Takes effect at the next preparePlayer, not on a running player.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    /**
     * Not applied until init() or the next zoom change.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
    }

    /**
     * Установить слушатель внутренних ошибок
     */
    public void setInternalErrorListener(ExoPlayerWrapper.InternalErrorListener internalErrorListener) {
        this.internalErrorListener = internalErrorListener;
    }

    /**
     * Установить информационный слушатель
     */
    public void setInfoListener(ExoPlayerWrapper.InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * Установить слушатель титров
     */
    public void setCaptionListener(ExoPlayerWrapper.CaptionListener captionListener) {
        this.captionListener = captionListener;
    }

    /**
     * Установить слушатель метаданных
     */
    public void setMetadataListener(ExoPlayerWrapper.Id3MetadataListener l) {
        metadataListener = l;
    }

    /**
     * Получить контрол проигрывания видео
     */
    public PlayerDisplayControl getPlayerDisplayControl() {
        return playerDisplay;
    }

    /**
     * The callbacks from here on are relays: each forwards its arguments unchanged to the matching
     * listener if one is set and is otherwise dropped. Captions go to captionListener.
     */
    @Override
    public void onCues(List<Cue> cues) {
        if (captionListener != null) {
            captionListener.onCues(cues);
        }
    }

    @Override
    public void onId3Metadata(List<Id3Frame> metadata) {
        if (metadataListener != null) {
            metadataListener.onId3Metadata(metadata);
        }
    }

    /**
     * State, error and video-size events go to stateListener, set through setOnStateChange.
     */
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

    /**
     * Format, dropped-frame, bandwidth, load, decoder and range events all go to infoListener.
     */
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

    /**
     * Renderer, audio track, decoder, crypto, load and DRM errors go to internalErrorListener.
     * None of them stops or releases the player here.
     */
    @Override
    public void onRendererInitializationError(Exception error) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(error);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException error) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackInitializationError(error);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException error) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackWriteError(error);
        }
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException error) {
        if (internalErrorListener != null) {
            internalErrorListener.onDecoderInitializationError(error);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException error) {
        if (internalErrorListener != null) {
            internalErrorListener.onCryptoError(error);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(sourceId, e);
        }
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onDrmSessionManagerError(e);
        }
    }
}
