package com.lannoren.appmakerstorenative;

/**
 * Build constants of the app (the Android build would generate this class).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.lannoren.appmakerstorenative";
}
