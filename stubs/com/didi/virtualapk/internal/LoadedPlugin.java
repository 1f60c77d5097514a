// Stand-in for VirtualApk's loaded plug-in: the other plug-ins' classes are the stand-ins under
// stubs/, so its class loader is the host's.
package com.didi.virtualapk.internal;

import android.content.Intent;

public class LoadedPlugin {

    private final String packageName;

    public LoadedPlugin(String packageName) {
        this.packageName = packageName;
    }

    public ClassLoader getClassLoader() {
        return LoadedPlugin.class.getClassLoader();
    }

    /**
     * Package only here; VirtualApk sets the launcher activity's component instead.
     */
    public Intent getLaunchIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
