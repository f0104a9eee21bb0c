// Stand-in for ExoPlayer r1: a DRM scheme the device cannot handle.
package com.google.android.exoplayer.drm;

public class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    public static final int REASON_INSTANTIATION_ERROR = 2;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
