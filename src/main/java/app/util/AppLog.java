package app.util;

import android.util.Log;

/**
 * The app's debug log: every message goes to logcat under one tag.
 */
public class AppLog {

    public static void log(String message) {
        Log.d("AppLog", message);
    }
}
