// Stand-in for ExoPlayer r1: a SampleSource over a DataSource holding MPEG audio (MP3). It sniffs the
// first frame header (after an ID3 tag) for the bitrate, then reads the stream as playback goes, one
// second ahead of the position; the media ends where the data ends.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {

    public static final class UnrecognizedInputFormatException extends IOException {
        public UnrecognizedInputFormatException(String message) {
            super(message);
        }
    }

    /** kbps by bitrate index: MPEG-1 layers I, II, III; MPEG-2/2.5 layer I; layers II and III. */
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    private final Uri uri;
    private final DataSource dataSource;
    private final int requestedBufferSize;
    private final byte[] buffer;
    private long bytesRead;
    private int bytesPerSecond;
    private boolean endOfInput;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.requestedBufferSize = requestedBufferSize;
        this.buffer = new byte[allocator.getIndividualAllocationLength()];
    }

    @Override
    public void prepare() throws IOException {
        dataSource.open(new DataSpec(uri));
        byte[] head = new byte[8192];
        int length = 0;
        for (int n; length < head.length && (n = dataSource.read(head, length, head.length - length)) >= 0; ) {
            length += n;
        }
        int offset = 0;
        if (length >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            offset = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
        }
        // Only MP3 is recognised here, by its first frame header after any ID3 tag, while the
        // library tries each of its extractors in turn.
        for (int i = offset; i + 3 <= length; i++) {
            int kbps = bitrate(head, i);
            if (kbps > 0) {
                bytesPerSecond = kbps * 1000 / 8;
                bytesRead = length - i;
                endOfInput = length < head.length;
                return;
            }
        }
        throw new UnrecognizedInputFormatException("None of the available extractors could read the stream: " + uri);
    }

    private static int bitrate(byte[] h, int i) {
        if ((h[i] & 0xff) != 0xff || (h[i + 1] & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (h[i + 1] >> 3) & 3;
        int layer = (h[i + 1] >> 1) & 3;
        int index = (h[i + 2] >> 4) & 0xf;
        if (version == 1 || layer == 0 || index == 0 || index == 15 || ((h[i + 2] >> 2) & 3) == 3) {
            return 0;
        }
        return BITRATES[version == 3 ? 3 - layer : layer == 3 ? 3 : 4][index];
    }

    @Override
    public boolean continueBuffering(long positionUs) throws IOException {
        // Position maps to bytes at the first frame's bitrate, and the bytes are only read and
        // dropped, where the library parses each frame into samples.
        long played = positionUs * bytesPerSecond / 1_000_000;
        long target = played + Math.min(requestedBufferSize, bytesPerSecond);
        while (!endOfInput && bytesRead < target) {
            int n = dataSource.read(buffer, 0, (int) Math.min(buffer.length, target - bytesRead));
            if (n < 0) {
                endOfInput = true;
            } else {
                bytesRead += n;
            }
        }
        return !endOfInput || played < bytesRead;
    }

    @Override
    public void release() {
        try {
            dataSource.close();
        } catch (IOException e) {
            // already gone
        }
    }
}
