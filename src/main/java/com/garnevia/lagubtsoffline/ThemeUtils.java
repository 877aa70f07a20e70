package com.garnevia.lagubtsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, 0 when it names none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text colour, the one text and icons take on its background.
     */
    static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded by the theme's disabled alpha, so an off control shows as off.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float disabledAlpha = a.getFloat(0, 0.38f);
        a.recycle();
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        return Color.argb(alpha, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour an attribute of the context's theme gives; a colour state list gives its
     * default colour. 0 when the theme has none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
