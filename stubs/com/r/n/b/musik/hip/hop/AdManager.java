package com.r.n.b.musik.hip.hop;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads, so that the
 * screens' calls run.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the layout; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ad session when a screen comes back; does nothing. */
    public static void refresh() {
    }
}
