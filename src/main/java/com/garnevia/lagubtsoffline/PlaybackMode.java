package com.garnevia.lagubtsoffline;

/**
 * How tracks reach the player.
 */
public enum PlaybackMode {
    STREAM
}
