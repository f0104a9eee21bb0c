// Stand-in for ExoPlayer r1: a renderer of one track, driven by the player's playback thread.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer {

    /** Opens the media; blocks until it is ready to render. */
    abstract void prepare() throws IOException;

    /** Consumes the media up to the position; true once the media has ended there. */
    abstract boolean render(long positionUs) throws IOException;

    abstract void release();
}
