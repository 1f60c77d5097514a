/*
 * Keeps the shared list of live activities and finishes them all at once on request.
 */
package sybeto.huozhu.core.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    /**
     * The open activities, oldest first; BaseActivity adds and removes itself.
     */
    public static List<Activity> activities = new ArrayList<>();

    /**
     * Finishes every open activity and empties the list. The process keeps running, so the
     * caller can start another screen right after.
     */
    public static void exitApp(Context context) {
        for (Activity activity : activities) {
            activity.finish();
        }
        // finish() doesn't run onDestroy at once, so the list is emptied here rather than waiting
        // for BaseActivity's removals.
        activities.clear();
    }
}
