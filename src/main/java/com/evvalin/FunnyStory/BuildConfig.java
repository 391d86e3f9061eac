package com.evvalin.FunnyStory;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
