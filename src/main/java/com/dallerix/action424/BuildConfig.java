package com.dallerix.action424;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
