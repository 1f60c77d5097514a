// Stand-in for the LogUtils logging library, which no registry here serves: error-level logging
// to android.util.Log only.
package com.apkfuns.logutils;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void e(String message) {
        Log.e("LogUtils", message);
    }
}
