/*
 * Stand-in for the libxposed service (io.github.libxposed.service) that the framework hands to a
 * module's own app. Remote preferences live in this process, one store per group, shared with the
 * module side through XposedModule.getRemotePreferences.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import io.github.alrovia.discordautotranslate.core.MemoryPrefs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class XposedService {
    public static final XposedService INSTANCE = new XposedService();
    private final Map<String, SharedPreferences> groups = new ConcurrentHashMap<>();

    private XposedService() {
    }

    public SharedPreferences getRemotePreferences(String group) {
        return groups.computeIfAbsent(group, name -> new MemoryPrefs());
    }

    public String getFrameworkVersion() {
        return "stand-in";
    }

    public int getApiVersion() {
        return 101;
    }
}
