package com.bellevik.elgardus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
