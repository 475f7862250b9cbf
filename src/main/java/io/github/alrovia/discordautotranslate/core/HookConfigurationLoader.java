/*
 * Reads the hook profile for one version code out of the module APK, opened as a zip, and returns
 * it parsed and validated through HookConfiguration.parse.
 */
package io.github.alrovia.discordautotranslate.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

public final class HookConfigurationLoader {
    private static final String CONFIG_DIRECTORY = "hook-config/";

    private HookConfigurationLoader() {
    }

    public static HookConfiguration load(
            String apkPath,
            int versionCode) throws IOException, JSONException {
        if (apkPath == null || apkPath.isEmpty()) {
            throw new IOException(
                    "Module APK unavailable for hook profile loading");
        }
        // For example, versionCode 206 reads assets/hook-config/206.json.
        String entryName = "assets/" + CONFIG_DIRECTORY + versionCode + ".json";
        try (ZipFile zip = new ZipFile(apkPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                // A missing profile gives null, while I/O failures and JSON failures propagate as
                // exceptions.
                return null;
            }
            try (InputStream in = zip.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            in,
                            StandardCharsets.UTF_8))) {
                StringBuilder json = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    json.append(buffer, 0, count);
                }
                // parse checks the versionCode inside the file again, so a profile stored under
                // the wrong file name is rejected.
                return HookConfiguration.parse(json.toString(), versionCode);
            }
        }
    }
}
