package com.garnevia.lagubtsoffline;

import android.content.Context;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The name of the screen at index in activity_000_classes, from activity_000_names. An index
     * that names no screen, such as -1, gives the app's name.
     */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_names);
        if (index >= 0 && index < names.length) {
            return names[index];
        }
        return context.getString(R.string.app_name);
    }
}
