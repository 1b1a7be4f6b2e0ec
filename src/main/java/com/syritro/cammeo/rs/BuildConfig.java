package com.syritro.cammeo.rs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
