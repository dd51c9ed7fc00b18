/*
 * Both methods have empty bodies, so the activity and container passed in are never read or
 * changed and calling them does nothing.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ads and makes no network calls,
 * so the ad container stays empty.
 */
public final class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void onRestart() {
    }
}
