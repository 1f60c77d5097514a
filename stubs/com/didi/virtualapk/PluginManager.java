// Stand-in for the VirtualApk plug-in framework that the host runs, which no registry here
// serves: it parses no APK; a file <package>.apk that exists loads as the plug-in <package>.
package com.didi.virtualapk;

import android.content.Context;

import com.didi.virtualapk.internal.LoadedPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class PluginManager {

    private static PluginManager instance;

    private final Context context;
    private final Map<String, LoadedPlugin> plugins = new HashMap<>();

    private PluginManager(Context context) {
        this.context = context;
    }

    /**
     * One manager per application.
     */
    public static synchronized PluginManager getInstance(Context base) {
        Context application = base.getApplicationContext();
        // A new application context replaces the manager and its loaded plug-ins here, unlike
        // VirtualApk, which keeps its first manager for the process.
        if (instance == null || instance.context != application) {
            instance = new PluginManager(application);
        }
        return instance;
    }

    public void loadPlugin(File apk) throws Exception {
        if (!apk.isFile()) {
            throw new FileNotFoundException(apk.getPath());
        }
        String packageName = apk.getName().replaceFirst("\\.apk$", "");
        plugins.put(packageName, new LoadedPlugin(packageName));
    }

    public LoadedPlugin getLoadedPlugin(String packageName) {
        return plugins.get(packageName);
    }
}
