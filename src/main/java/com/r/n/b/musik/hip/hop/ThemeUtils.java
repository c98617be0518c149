package com.r.n.b.musik.hip.hop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes: a colour attribute, the resource an attribute points at (such as the
 * toolbar theme), a context with a given theme, and the text colours of such a theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the attribute holds in the context's theme, 0 when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        }
        finally {
            a.recycle();
        }
    }

    /** The resource id that the attribute points at in the context's theme, 0 when none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, white when it has none. */
    public static int getPrimaryColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.WHITE);
        }
        finally {
            a.recycle();
        }
    }

    /** The active colour dimmed by the theme's disabled alpha (one half when it has none). */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha;
        try {
            alpha = a.getFloat(0, 0.5f);
        }
        finally {
            a.recycle();
        }
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour blended halfway into the background colour it stands on. */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return Color.argb((Color.alpha(backgroundColor) + Color.alpha(activeColor)) / 2,
                (Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }
}
