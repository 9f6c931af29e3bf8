package com.dorvofen.core;

/**
 * Build settings of the core.
 */
public final class Config {

    /**
     * True in a debug build of the SDK: PwLog.p lines are written, caught exceptions print their
     * stack traces and Picasso marks where each image came from. False in a release build.
     */
    public static final boolean DEBUG = false;

    private Config() {
    }
}
