// Stand-in for ExoPlayer r1: the player. A playback thread prepares the renderers (which open and
// sniff their sources), then, while playWhenReady, advances the position by the clock and lets the
// renderers consume their media up to it; state changes and errors are posted to the listeners.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler eventHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean playWhenReady;
    private volatile int playbackState = STATE_IDLE;
    private volatile long positionMs;
    private volatile boolean released;
    private Thread thread;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        thread = new Thread(() -> run(renderers), "ExoPlayerImplInternal");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(TrackRenderer[] renderers) {
        try {
            setState(STATE_PREPARING);
            for (TrackRenderer renderer : renderers) {
                renderer.prepare();
            }
            setState(STATE_BUFFERING);
            // Ready follows straight after preparing here, without waiting for data, unlike the
            // library, which waits until its renderers have enough buffered.
            setState(STATE_READY);
            long last = System.currentTimeMillis();
            while (!released) {
                long now = System.currentTimeMillis();
                if (playWhenReady) {
                    // The position follows the wall clock, not audio output, since no sound is
                    // played here.
                    positionMs += now - last;
                    boolean ended = true;
                    for (TrackRenderer renderer : renderers) {
                        ended &= renderer.render(positionMs * 1000);
                    }
                    if (ended) {
                        setState(STATE_ENDED);
                        break;
                    }
                }
                last = now;
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            // released
        } catch (Exception e) {
            if (!released) {
                playbackState = STATE_IDLE;
                ExoPlaybackException error = e instanceof ExoPlaybackException ? (ExoPlaybackException) e : new ExoPlaybackException(e);
                eventHandler.post(() -> {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                });
            }
        } finally {
            for (TrackRenderer renderer : renderers) {
                renderer.release();
            }
        }
    }

    private void setState(int state) {
        if (released) {
            return;
        }
        playbackState = state;
        eventHandler.post(() -> notifyState(state));
    }

    private void notifyState(int state) {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState(playbackState);
            eventHandler.post(() -> {
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            });
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        // Only the counter moves here, and the sources are not repositioned as in the library, so
        // earlier data is not read again.
        this.positionMs = positionMs;
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public void release() {
        released = true;
        eventHandler.removeCallbacksAndMessages(null);
        if (thread != null) {
            thread.interrupt();
        }
    }
}
