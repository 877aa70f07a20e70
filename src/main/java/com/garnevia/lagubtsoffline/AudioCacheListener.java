package com.garnevia.lagubtsoffline;

/**
 * Marks a client of the audio cache's status; AudioCacheService is one.
 */
interface AudioCacheListener {
}
