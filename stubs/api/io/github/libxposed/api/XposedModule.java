/*
 * Stand-in for the libxposed framework API (io.github.libxposed.api): the base class of a module,
 * with the lifecycle callbacks the framework calls and the services it offers the module. The
 * module's remote preferences are the stand-in service's store, so the module and its settings
 * screen read and write one store.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import io.github.libxposed.service.XposedService;

import java.lang.reflect.Executable;
import java.util.List;

public abstract class XposedModule implements XposedInterface {
    /** Where the host framework found this module's package; set by the host before loading. */
    public static volatile ApplicationInfo moduleApplicationInfo;
    private volatile boolean detached;

    public interface ModuleLoadedParam {
        boolean isSystemServer();
    }

    public interface PackageReadyParam {
        String getPackageName();
    }

    public interface HotReloadingParam {
        void setSavedInstanceState(Bundle state);
    }

    public interface HotReloadedParam {
        List<HookHandle> getOldHookHandles();

        Object getSavedInstanceState();
    }

    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    public boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    public void onHotReloaded(HotReloadedParam param) {
    }

    @Override
    public HookBuilder hook(Executable origin) {
        if (detached) throw new IllegalStateException("module detached");
        return new HookBuilder(origin);
    }

    @Override
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** The framework stops calling this module in the current process. */
    public void detach() {
        detached = true;
    }

    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        return moduleApplicationInfo;
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return XposedService.INSTANCE.getRemotePreferences(group);
    }
}
