/*
 * Turns a short plugin name into a VirtualApk LoadedPlugin through one shared PluginUtils. It
 * loads the APK from the app's files directory only when the manager doesn't already hold that
 * package. Results go back through the LoadPlugin callback, where onProgressStart and
 * onProgressEnd bracket only a real load, and an already loaded plugin goes straight to plugin().
 */
package sybeto.huozhu.core.net;

import android.content.Context;

import com.apkfuns.logutils.LogUtils;
import com.didi.virtualapk.PluginManager;
import com.didi.virtualapk.internal.LoadedPlugin;

import java.io.File;

/**
 * Loads the app's plugins through VirtualApk. The plugin named "plugin_x" is the package
 * "sybeto.huozhu.plugin_x", installed as files/plugins/sybeto.huozhu.plugin_x.apk.
 */
public class PluginUtils {

    private static final PluginUtils INSTANCE = new PluginUtils();

    public interface LoadPlugin {
        void plugin(LoadedPlugin plugin);

        void onProgressStart();

        void onProgressEnd();
    }

    public static PluginUtils get() {
        return INSTANCE;
    }

    /**
     * Hands the plugin to loadPlugin.plugin(), loading its APK first when it isn't loaded yet.
     * A plugin that can't be loaded is logged and not handed on.
     */
    public void loadPlugin(Context context, String pluginName, LoadPlugin loadPlugin) {
        String packageName = "sybeto.huozhu." + pluginName;
        PluginManager manager = PluginManager.getInstance(context);
        LoadedPlugin plugin = manager.getLoadedPlugin(packageName);
        if (plugin == null) {
            loadPlugin.onProgressStart();
            try {
                // A missing or unloadable file throws here. The finally still calls onProgressEnd
                // before the early return, so a started progress indicator is always ended and
                // plugin() is not called.
                manager.loadPlugin(new File(context.getFilesDir(), "plugins/" + packageName + ".apk"));
            } catch (Exception e) {
                LogUtils.e("loadPlugin " + packageName + " failed: " + e);
                return;
            } finally {
                loadPlugin.onProgressEnd();
            }
            plugin = manager.getLoadedPlugin(packageName);
        }
        loadPlugin.plugin(plugin);
    }
}
