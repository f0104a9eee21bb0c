// Stand-in for ExoPlayer r1: a source of media samples for a renderer.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /** Opens the media and reads its format; blocks until done. */
    void prepare() throws IOException;

    /** Reads the media up to the position; false once it has ended there. */
    boolean continueBuffering(long positionUs) throws IOException;

    void release();
}
