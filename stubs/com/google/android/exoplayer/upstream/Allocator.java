// Stand-in for ExoPlayer r1: gives the buffers a source loads into.
package com.google.android.exoplayer.upstream;

public interface Allocator {

    int getIndividualAllocationLength();
}
