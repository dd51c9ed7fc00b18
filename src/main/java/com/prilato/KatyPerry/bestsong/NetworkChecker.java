/*
 * init must run before isOnline, because isOnline reaches the connectivity service through the
 * static context it stores and would throw NullPointerException on a null one. isStorageAvailable
 * needs no context.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and of external storage. init stores the application context,
 * so the checks need no Context argument and can run off the main thread.
 */
public final class NetworkChecker {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    /** True when the active network is connected. */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, hence the null check.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when external storage is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
