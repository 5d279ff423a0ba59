package com.obdelin.obdelin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
