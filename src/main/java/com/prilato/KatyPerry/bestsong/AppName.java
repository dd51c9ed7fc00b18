/*
 * getDefaultResId always returns the app name resource and ignores its context; getText resolves
 * any string resource through the context it is given.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.Context;

/** The app's name, used as the default text of shared "listening to" messages. */
public final class AppName {

    public static int getDefaultResId(Context context) {
        return R.string.app_name;
    }

    public static String getText(Context context, int resId) {
        return context.getString(resId);
    }
}
