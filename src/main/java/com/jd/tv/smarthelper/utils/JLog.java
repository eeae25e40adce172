/*
 * Error logging to Android's log, active only in debug builds, under a shared prefix.
 */
package com.jd.tv.smarthelper.utils;

import android.util.Log;

import com.jd.tv.smarthelper.BuildConfig;

public class JLog {

    private static String TAG = "JDSmartSDK";

    public static void e(String tag, String string) {
        if (BuildConfig.DEBUG) {
            // The caller's tag "Net" is logged as "JDSmartSDK:Net".
            Log.e(TAG + ":" + tag, string);
        }
    }


}
