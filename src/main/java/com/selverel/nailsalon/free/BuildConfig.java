package com.selverel.nailsalon.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
