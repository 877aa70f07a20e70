package com.garnevia.lagubtsoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this project does not rebuild: it loads no ad, so the ad
 * layout stays empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
