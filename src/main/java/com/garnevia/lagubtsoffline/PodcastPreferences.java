package com.garnevia.lagubtsoffline;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The mode stored under "playback_mode" in the default preferences, STREAM when none is.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
