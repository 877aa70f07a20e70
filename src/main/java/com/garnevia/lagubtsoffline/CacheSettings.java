package com.garnevia.lagubtsoffline;

/**
 * The offline cache's switch. The app has no setting for it: caching is on.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }
}
