// Stand-in for ExoPlayer r1: a renderer fed by a SampleSource (no codec here: the samples are read
// and dropped), and the decoder error it may report.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired, String decoderName, Throwable cause) {
            super("Decoder init failed: " + decoderName + ", " + mimeType, cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }

    private final SampleSource source;

    protected MediaCodecTrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    void prepare() throws IOException {
        source.prepare();
    }

    @Override
    boolean render(long positionUs) throws IOException {
        return !source.continueBuffering(positionUs);
    }

    @Override
    void release() {
        source.release();
    }
}
