/*
 * Ties each activity's place in AppUtils.activities to its lifetime, so AppUtils.exitApp can reach
 * every screen still open.
 */
package sybeto.huozhu.core;

import android.app.Activity;
import android.os.Bundle;

import com.didi.virtualapk.internal.LoadedPlugin;

import sybeto.huozhu.core.utils.AppUtils;

/**
 * The app's activities extend this, so that AppUtils.activities lists every open one.
 */
public class BaseActivity extends Activity {

    /**
     * Receives a plugin once it is loaded.
     */
    public interface LoadPlugin {
        void plugin(LoadedPlugin plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so an activity whose base creation throws never joins the
        // list.
        AppUtils.activities.add(this);
    }

    @Override
    protected void onDestroy() {
        AppUtils.activities.remove(this);
        super.onDestroy();
    }
}
