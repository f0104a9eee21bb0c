// Stand-in for ExoPlayer r1: the audio renderer (it renders no sound here).
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }
}
