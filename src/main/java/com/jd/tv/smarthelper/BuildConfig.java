package com.jd.tv.smarthelper;

/**
 * Written by hand in place of the one the Android build generates; this is the debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
