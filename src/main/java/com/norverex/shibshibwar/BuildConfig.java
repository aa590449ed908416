package com.norverex.shibshibwar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
