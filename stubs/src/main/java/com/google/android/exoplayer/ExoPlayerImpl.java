// Stand-in for ExoPlayer 1.x's player implementation (made by ExoPlayer.Factory.newInstance). It
// decodes nothing; it moves through the ExoPlayer states on the clock:
// - prepare(renderers): STATE_PREPARING at once; the renderers prepare their sources on a
//   background thread ("ExoPlayerImpl:Loader", where network look-ups block). When that fails the
//   player reports onPlayerError(ExoPlaybackException) and then STATE_IDLE. When it succeeds the
//   duration is the longest renderer duration (unknown if any is unknown), the pending seek
//   position is clamped to it, and the player goes to STATE_BUFFERING and, BUFFERING_MS later,
//   to STATE_READY (or STATE_ENDED when the position is at the end).
// - While STATE_READY and playWhenReady, the position advances with SystemClock.elapsedRealtime();
//   when it reaches the duration the player reports STATE_ENDED. Unknown durations never end.
// - seekTo() before or during preparation only sets the start position; afterwards it moves the
//   position (clamped to [0, duration]) and goes through STATE_BUFFERING to STATE_READY again,
//   also from STATE_ENDED.
// - stop() returns to STATE_IDLE and releases the renderers; release() also drops every pending
//   event and listener.
// All events (state changes, errors, messages to components) are posted to the looper of the
// thread that called prepare() (before that, the thread that made the player); a thread without a
// looper means the main looper. The public methods may be called from any thread.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

final class ExoPlayerImpl implements ExoPlayer {

    /** How long the player stays in STATE_BUFFERING after preparing or seeking. */
    static final long BUFFERING_MS = 250;

    private final int rendererCount;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable readyRunnable = new Runnable() {
        @Override
        public void run() {
            onBuffered();
        }
    };
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            onEndReached();
        }
    };

    private Handler handler;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    /** The position, or while the clock runs the position at clockStartRealtimeMs. */
    private long positionMs;
    private long clockStartRealtimeMs;
    private boolean clockRunning;
    /** Bumped by stop, release and errors, so a preparation still running is dropped. */
    private int generation;
    private volatile boolean released;

    ExoPlayerImpl(int rendererCount) {
        this.rendererCount = rendererCount;
        handler = new Handler(callerLooper());
    }

    private static Looper callerLooper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        final TrackRenderer[] toPrepare;
        final Handler eventHandler;
        final int token;
        final long startPositionUs;
        synchronized (this) {
            if (released) {
                throw new IllegalStateException("Player released");
            }
            if (state != STATE_IDLE) {
                throw new IllegalStateException("Player already prepared");
            }
            if (renderers.length > rendererCount) {
                throw new IllegalArgumentException("Expected at most " + rendererCount + " renderers, got "
                        + renderers.length);
            }
            handler = new Handler(callerLooper());
            this.renderers = renderers.clone();
            toPrepare = this.renderers;
            eventHandler = handler;
            durationMs = UNKNOWN_TIME;
            token = ++generation;
            startPositionUs = positionMs * 1000;
            setStateLocked(STATE_PREPARING);
        }
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                ExoPlaybackException error = null;
                try {
                    for (TrackRenderer renderer : toPrepare) {
                        renderer.prepare(startPositionUs);
                    }
                } catch (ExoPlaybackException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = new ExoPlaybackException(e);
                }
                final ExoPlaybackException result = error;
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPrepared(token, result);
                    }
                });
            }
        }, "ExoPlayerImpl:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onPrepared(int token, ExoPlaybackException error) {
        TrackRenderer[] toRelease;
        synchronized (this) {
            if (released || token != generation) {
                return;
            }
            if (error != null) {
                toRelease = failLocked(error);
            } else {
                long duration = 0;
                boolean unknown = renderers.length == 0;
                for (TrackRenderer renderer : renderers) {
                    long rendererDurationUs = renderer.getDurationUs();
                    if (rendererDurationUs == TrackRenderer.UNKNOWN_TIME_US) {
                        unknown = true;
                    } else {
                        duration = Math.max(duration, rendererDurationUs / 1000);
                    }
                }
                durationMs = unknown ? UNKNOWN_TIME : duration;
                if (durationMs != UNKNOWN_TIME) {
                    positionMs = Math.min(positionMs, durationMs);
                }
                setStateLocked(STATE_BUFFERING);
                handler.postDelayed(readyRunnable, BUFFERING_MS);
                return;
            }
        }
        releaseRenderers(toRelease);
    }

    private void onBuffered() {
        TrackRenderer[] readyRenderers;
        synchronized (this) {
            if (released || state != STATE_BUFFERING) {
                return;
            }
            if (durationMs != UNKNOWN_TIME && positionMs >= durationMs) {
                positionMs = durationMs;
                setStateLocked(STATE_ENDED);
                return;
            }
            setStateLocked(STATE_READY);
            readyRenderers = renderers;
        }
        for (TrackRenderer renderer : readyRenderers) {
            renderer.onReady();
        }
    }

    private void onEndReached() {
        synchronized (this) {
            if (released || state != STATE_READY || !clockRunning || durationMs == UNKNOWN_TIME) {
                return;
            }
            long position = currentPositionLocked();
            if (position < durationMs) {
                handler.postDelayed(endRunnable, durationMs - position);
                return;
            }
            clockRunning = false;
            positionMs = durationMs;
            setStateLocked(STATE_ENDED);
        }
    }

    /** Stops on an error: the error goes to the listeners, then STATE_IDLE. */
    private TrackRenderer[] failLocked(final ExoPlaybackException error) {
        generation++;
        handler.removeCallbacks(readyRunnable);
        positionMs = currentPositionLocked();
        clockRunning = false;
        TrackRenderer[] old = renderers;
        renderers = new TrackRenderer[0];
        durationMs = UNKNOWN_TIME;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                }
            }
        });
        setStateLocked(STATE_IDLE);
        syncClockLocked();
        return old;
    }

    private static void releaseRenderers(TrackRenderer[] renderers) {
        if (renderers != null) {
            for (TrackRenderer renderer : renderers) {
                renderer.release();
            }
        }
    }

    private void setStateLocked(int newState) {
        if (newState == state) {
            return;
        }
        state = newState;
        syncClockLocked();
        postStateChanged(playWhenReady, state);
    }

    /** Starts or stops the clock to match state and playWhenReady, and schedules the end. */
    private void syncClockLocked() {
        boolean run = state == STATE_READY && playWhenReady;
        if (run != clockRunning) {
            if (clockRunning) {
                positionMs = currentPositionLocked();
            } else {
                clockStartRealtimeMs = SystemClock.elapsedRealtime();
            }
            clockRunning = run;
        }
        handler.removeCallbacks(endRunnable);
        if (clockRunning && durationMs != UNKNOWN_TIME) {
            handler.postDelayed(endRunnable, Math.max(0, durationMs - currentPositionLocked()));
        }
    }

    private long currentPositionLocked() {
        if (!clockRunning) {
            return positionMs;
        }
        long position = positionMs + (SystemClock.elapsedRealtime() - clockStartRealtimeMs);
        return durationMs != UNKNOWN_TIME ? Math.min(position, durationMs) : position;
    }

    private void postStateChanged(final boolean playWhenReady, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    for (Listener listener : listeners) {
                        listener.onPlayerStateChanged(playWhenReady, state);
                    }
                }
            }
        });
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (this) {
            if (released || this.playWhenReady == playWhenReady) {
                return;
            }
            this.playWhenReady = playWhenReady;
            syncClockLocked();
            postStateChanged(playWhenReady, state);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        for (Listener listener : listeners) {
                            listener.onPlayWhenReadyCommitted();
                        }
                    }
                }
            });
        }
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        if (released) {
            return;
        }
        positionMs = Math.max(0, positionMs);
        if (state == STATE_IDLE || state == STATE_PREPARING) {
            this.positionMs = positionMs;
            return;
        }
        if (durationMs != UNKNOWN_TIME) {
            positionMs = Math.min(positionMs, durationMs);
        }
        clockRunning = false;
        this.positionMs = positionMs;
        handler.removeCallbacks(readyRunnable);
        setStateLocked(STATE_BUFFERING);
        syncClockLocked();
        handler.postDelayed(readyRunnable, BUFFERING_MS);
    }

    @Override
    public void stop() {
        TrackRenderer[] old;
        synchronized (this) {
            if (released) {
                return;
            }
            old = stopLocked();
        }
        releaseRenderers(old);
    }

    private TrackRenderer[] stopLocked() {
        generation++;
        handler.removeCallbacks(readyRunnable);
        positionMs = currentPositionLocked();
        clockRunning = false;
        TrackRenderer[] old = renderers;
        renderers = new TrackRenderer[0];
        durationMs = UNKNOWN_TIME;
        setStateLocked(STATE_IDLE);
        syncClockLocked();
        return old;
    }

    @Override
    public void release() {
        TrackRenderer[] old;
        synchronized (this) {
            if (released) {
                return;
            }
            old = stopLocked();
            released = true;
            handler.removeCallbacksAndMessages(null);
            listeners.clear();
        }
        releaseRenderers(old);
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        Handler eventHandler;
        synchronized (this) {
            if (released) {
                return;
            }
            eventHandler = handler;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(target, messageType, message);
            }
        });
    }

    @Override
    public void blockingSendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        Handler eventHandler;
        synchronized (this) {
            if (released) {
                return;
            }
            eventHandler = handler;
        }
        if (Looper.myLooper() == eventHandler.getLooper()) {
            deliver(target, messageType, message);
            return;
        }
        final CountDownLatch delivered = new CountDownLatch(1);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(target, messageType, message);
                } finally {
                    delivered.countDown();
                }
            }
        });
        try {
            delivered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void deliver(ExoPlayerComponent target, int messageType, Object message) {
        if (released) {
            return;
        }
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            TrackRenderer[] old;
            synchronized (this) {
                if (released) {
                    return;
                }
                old = failLocked(e);
            }
            releaseRenderers(old);
        }
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return currentPositionLocked();
    }

    @Override
    public synchronized long getBufferedPosition() {
        switch (state) {
            case STATE_BUFFERING:
                return positionMs;
            case STATE_READY:
            case STATE_ENDED:
                // The stand-in counts the whole resource as loaded once it is ready.
                return durationMs != UNKNOWN_TIME ? durationMs : currentPositionLocked();
            default:
                return UNKNOWN_TIME;
        }
    }

    @Override
    public int getBufferedPercentage() {
        long bufferedPosition = getBufferedPosition();
        long duration = getDuration();
        if (bufferedPosition == UNKNOWN_TIME || duration == UNKNOWN_TIME || duration <= 0) {
            return 0;
        }
        return (int) Math.min(100, bufferedPosition * 100 / duration);
    }
}
