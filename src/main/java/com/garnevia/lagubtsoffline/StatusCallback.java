package com.garnevia.lagubtsoffline;

/**
 * Told of each change of a cache item's state; filename is the item's key, its URI.
 */
interface StatusCallback {
    void onStatusChanged(String filename, CacheItem.CacheItemState cacheItemState);
}
