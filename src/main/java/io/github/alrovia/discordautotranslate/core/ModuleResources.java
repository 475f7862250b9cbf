/*
 * Loads three icon drawables from the module's own package at runtime by resource name and caches
 * them in static fields. attach must supply the Xposed interface before any icon getter can
 * succeed. The first getter called with a non-null context resolves the module's Resources once
 * through the package manager, and each getter then fetches and caches its own drawable under the
 * class lock. reset clears the interface, the resources and every cached icon so the next lookup
 * starts over. The icon getters report every failure as a null result and do not throw.
 */
package io.github.alrovia.discordautotranslate.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import io.github.libxposed.api.XposedInterface;
import io.github.alrovia.discordautotranslate.R;

public final class ModuleResources {
    /**
     * Looked up with getIdentifier as drawable names in the module package, so they must match the
     * drawables kept referenced below or resolve returns null.
     */
    private static final String ICON_TRANSLATE = "translate_24";
    private static final String ICON_PROGRESS = "progress_activity_24";
    private static final String ICON_ERROR = "error_24";
    // Keeps the icon drawables referenced so they are not stripped from the module.
    @SuppressWarnings("unused")
    private static final int[] KEEP_ALIVE = {
            R.drawable.translate_24,
            R.drawable.progress_activity_24,
            R.drawable.error_24
    };

    private static volatile XposedInterface sXposed;
    private static volatile Resources sModuleRes;
    private static volatile String sModulePkg;
    /**
     * Set after any attempt that got the Xposed interface, failed ones included, so a missing
     * package or thrown error is not retried until reset.
     */
    private static volatile boolean sResolved;
    private static volatile Drawable sTranslate;
    private static volatile Drawable sProgress;
    private static volatile Drawable sError;

    private ModuleResources() {
    }

    public static void attach(XposedInterface xposed) {
        sXposed = xposed;
    }

    public static void reset() {
        sXposed = null;
        sModuleRes = null;
        sModulePkg = null;
        sResolved = false;
        sTranslate = null;
        sProgress = null;
        sError = null;
    }

    /**
     * Double-checked: the fast path reads the volatile flag without locking, and the result is
     * true only when module Resources were obtained.
     */
    private static boolean ensureResources(Context context) {
        if (sResolved) {
            return sModuleRes != null;
        }
        synchronized (ModuleResources.class) {
            if (sResolved) {
                return sModuleRes != null;
            }
            XposedInterface xposed = sXposed;
            // Not marked resolved here, so a later attach still lets the next call succeed.
            if (xposed == null) {
                return false;
            }
            try {
                ApplicationInfo applicationInfo = xposed.getModuleApplicationInfo();
                if (applicationInfo == null || applicationInfo.packageName == null) {
                    sResolved = true;
                    return false;
                }
                Resources res = context.getPackageManager().getResourcesForApplication(applicationInfo);
                sModulePkg = applicationInfo.packageName;
                sModuleRes = res;
                sResolved = true;
                return res != null;
            } catch (Throwable ignored) {
                sResolved = true;
                return false;
            }
        }
    }

    /**
     * The fast path returns the cached drawable without locking, and a null context returns
     * whatever is cached, possibly null. The nested synchronized block in ensureResources
     * re-enters the same lock. A null from resolve is not cached, so later calls try resolve again
     * against the already cached resources.
     */
    public static Drawable translateIcon(Context context) {
        Drawable cached = sTranslate;
        if (cached != null || context == null) {
            return cached;
        }
        synchronized (ModuleResources.class) {
            if (sTranslate == null && ensureResources(context)) {
                sTranslate = resolve(ICON_TRANSLATE);
            }
            return sTranslate;
        }
    }

    /**
     * Same caching and retry rules as translateIcon, for the progress icon.
     */
    public static Drawable progressIcon(Context context) {
        Drawable cached = sProgress;
        if (cached != null || context == null) {
            return cached;
        }
        synchronized (ModuleResources.class) {
            if (sProgress == null && ensureResources(context)) {
                sProgress = resolve(ICON_PROGRESS);
            }
            return sProgress;
        }
    }

    /**
     * Same caching and retry rules as translateIcon, for the error icon.
     */
    public static Drawable errorIcon(Context context) {
        Drawable cached = sError;
        if (cached != null || context == null) {
            return cached;
        }
        synchronized (ModuleResources.class) {
            if (sError == null && ensureResources(context)) {
                sError = resolve(ICON_ERROR);
            }
            return sError;
        }
    }

    private static Drawable resolve(String name) {
        Resources res = sModuleRes;
        String pkg = sModulePkg;
        if (res == null || pkg == null) {
            return null;
        }
        try {
            int id = res.getIdentifier(name, "drawable", pkg);
            // getIdentifier returns 0 when the package has no drawable of that name.
            if (id == 0) {
                return null;
            }
            return res.getDrawable(id, null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
