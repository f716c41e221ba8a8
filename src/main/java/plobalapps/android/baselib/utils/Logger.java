/*
 * Sends each message to android.util.Log as a debug line under the caller's tag.
 */
package plobalapps.android.baselib.utils;

import android.util.Log;

/**
 * Debug logging through android.util.Log.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
