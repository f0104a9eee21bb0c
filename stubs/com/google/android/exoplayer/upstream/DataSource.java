// Stand-in for ExoPlayer r1: a source of bytes.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /** The length of the data, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** The number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
