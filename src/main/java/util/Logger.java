/*
 * Thin wrappers over Log; String.valueOf turns a null message into the text null instead of
 * passing null on.
 */
package util;

import android.util.Log;

public class Logger {
    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(Exception e) {
        Log.e("Logger", String.valueOf(e.getMessage()), e);
    }
}
