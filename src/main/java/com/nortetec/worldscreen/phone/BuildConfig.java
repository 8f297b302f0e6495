package com.nortetec.worldscreen.phone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
