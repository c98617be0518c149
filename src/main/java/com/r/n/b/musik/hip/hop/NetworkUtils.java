package com.r.n.b.musik.hip.hop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Static, argument-free tests of the device's connectivity and of the cache storage. With no
 * Context passed in, they read the state through the running application (see getContext).
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when a network connection is up. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** True when the connection that is up is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the connection that is up is mobile data. */
    public static boolean isMobileConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** True when the cache directory exists, or can be made, and can be written. */
    public static boolean isCacheAvailable() {
        String directory = AudioCacheMap.cacheDirectory();
        if (directory.length() == 0) {
            return false;
        }
        File dir = new File(directory);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    private static NetworkInfo activeNetwork() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The running application, for callers that have no Context: the process's
     * ActivityThread.currentApplication(), looked up by reflection on each call. Null outside an
     * app.
     */
    static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
