package com.r.n.b.musik.hip.hop;

import android.content.Context;

/**
 * The app's label, for texts such as "listening to ...": getLabelId gives the string resource of
 * the application's label (0 when the label is not a resource), getLabel the text for such an id.
 */
public final class AppLabels {
    private AppLabels() {
    }

    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
