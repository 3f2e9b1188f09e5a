package com.zentetor.flironesdk;

public final class BuildConfig {
    /**
     * Whether startDiscovery runs the licence (blacklist) check.
     */
    public static final boolean blacklistEnabled = true;
}
