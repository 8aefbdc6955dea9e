package net.dranovex.letsmuv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
