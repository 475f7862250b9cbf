/*
 * Installs Discord translation hooks from an Xposed module and tears them down again for hot
 * reload. When Discord's package is ready, a bootstrap hook on Application.attach waits for the
 * app Context. It then picks a hook profile by Discord's versionCode, and install wires the shared
 * runtime and the message, embed and poll hooks. On hot reload the old instance saves the
 * versionCode and clears everything. The fresh instance adopts the old hook handles, recovers
 * Discord's class loader from them, clears them and reinstalls. The installed, bootstrapInstalled
 * and restartRequired flags gate each stage, and restartRequired is never reset, so once set no
 * later install runs in this instance.
 */
package io.github.alrovia.discordautotranslate;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import io.github.libxposed.api.XposedModule;
import io.github.alrovia.discordautotranslate.core.Config;
import io.github.alrovia.discordautotranslate.core.HookCleanup;
import io.github.alrovia.discordautotranslate.core.HookConfiguration;
import io.github.alrovia.discordautotranslate.core.HookConfigurationLoader;
import io.github.alrovia.discordautotranslate.core.ModuleResources;
import io.github.alrovia.discordautotranslate.core.ProjectLog;
import io.github.alrovia.discordautotranslate.core.Scheduler;
import io.github.alrovia.discordautotranslate.core.StateStore;
import io.github.alrovia.discordautotranslate.core.TranslationCache;
import io.github.alrovia.discordautotranslate.hooks.EmbedHooks;
import io.github.alrovia.discordautotranslate.hooks.HookBridge;
import io.github.alrovia.discordautotranslate.hooks.HookRuntime;
import io.github.alrovia.discordautotranslate.hooks.InlineIconSpan;
import io.github.alrovia.discordautotranslate.hooks.MessageHooks;
import io.github.alrovia.discordautotranslate.hooks.PollHooks;
import io.github.alrovia.discordautotranslate.hooks.RenderDispatcher;
import io.github.alrovia.discordautotranslate.hooks.RerenderRegistry;
import io.github.alrovia.discordautotranslate.hooks.StructurableTextFactory;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * libxposed lifecycle entry.
 */
public class ModuleEntry extends XposedModule {
  /**
   * Checked in onPackageReady and again inside the attach hook, so Application.attach calls whose
   * Context belongs to another package are ignored.
   */
  private static final String TARGET_PACKAGE = "com.discord";

  /**
   * Holds every handle created by this instance, plus those adopted in onHotReloaded; it is passed
   * to each hook installer, and clearRuntime unhooks its contents through HookCleanup.
   */
  private final List<HookHandle> hooks = new ArrayList<>();
  /**
   * True only after install returns normally; clearRuntime's finally block always resets it to
   * false, even when cleanup fails.
   */
  private volatile boolean installed;
  private volatile boolean bootstrapInstalled;
  /**
   * Once set, it is never cleared, so the bootstrap hook, installForApplication and install all
   * refuse to run afterwards.
   */
  private volatile boolean restartRequired;
  /**
   * Set only at the end of a successful install; onHotReloading reads its versionCode to hand to
   * the next instance.
   */
  private volatile HookConfiguration hookConfiguration;

  @Override
  public void onModuleLoaded(ModuleLoadedParam param) {
    // The log bridge is attached before anything else logs, so configureLogging and later messages
    // reach the framework log.
    ProjectLog.attach((level, tag, message) -> log(level, tag, message));
    configureLogging();
    ProjectLog.info("onModuleLoaded lifecycle callback received");
    ModuleResources.attach(this);
    if (param.isSystemServer()) {
      // The system server is not Discord's process; this module does not stay there.
      detach();
    }
  }

  @Override
  public void onPackageReady(PackageReadyParam param) {
    if (TARGET_PACKAGE.equals(param.getPackageName())) {
      ProjectLog.info("onPackageReady received for Discord");
      // Repeated onPackageReady callbacks add no second bootstrap hook, and nothing is hooked
      // after a failed lifecycle.
      if (!installed && !bootstrapInstalled && !restartRequired) {
        installBootstrapHook();
      }
    }
  }

  @Override
  public boolean onHotReloading(HotReloadingParam param) {
    try {
      // Returning false leaves this instance and its hooks in place, so a runtime that never
      // installed is never torn down here.
      if (!installed) {
        ProjectLog.info("hot reload rejected: no successfully installed runtime; restart Discord required");
        return false;
      }
      // Carry only the Discord versionCode; the new instance reloads its hook profile from it.
      Bundle state = new Bundle();
      // When no profile is active the key is absent, the new instance reads -1 and marks a restart
      // as required.
      if (hookConfiguration != null) {
        state.putInt("hookVersionCode", hookConfiguration.versionCode());
      }
      param.setSavedInstanceState(state);
      // If release throws, the catch below returns false; clearRuntime has already set
      // restartRequired by then.
      release();
      return true;
    } catch (Throwable error) {
      ProjectLog.info(
          "hot reload teardown incomplete error=" + error.getClass().getSimpleName()
              + "; restart Discord required");
      return false;
    }
  }

  @Override
  public void onHotReloaded(HotReloadedParam param) {
    // ModuleEntry is a fresh instance. Reattach the framework bridge before any hook can run.
    ProjectLog.attach((level, tag, message) -> log(level, tag, message));
    configureLogging();
    // Suspends the runtime first, so hooks adopted from the old instance stay inert while they are
    // inspected and removed.
    HookRuntime.suspend();
    List<HookHandle> previousHooks = new ArrayList<>(param.getOldHookHandles());
    // Adopting the old handles lets clearRuntime unhook them through the same path as this
    // instance's own hooks.
    hooks.addAll(previousHooks);

    HookConfiguration restoredConfiguration = null;
    ClassLoader previousClassLoader = null;
    Object saved = param.getSavedInstanceState();
    if (saved instanceof Bundle) {
      int versionCode = ((Bundle) saved).getInt("hookVersionCode", -1);
      if (versionCode >= 0) {
        try {
          restoredConfiguration = HookConfigurationLoader.load(
              getModuleApplicationInfo().sourceDir, versionCode);
        } catch (Throwable error) {
          ProjectLog.info(
              "hot reload profile restoration failed error=" + error.getClass().getSimpleName());
        }
      }
    }
    if (restoredConfiguration != null) {
      // This instance never sees Application.attach, so Discord's class loader is recovered from
      // the declaring classes of the old hooked methods.
      previousClassLoader = classLoaderFromOldHooks(previousHooks, restoredConfiguration);
    }

    try {
      // A failed cleanup aborts reinstallation so that two hook sets never coexist.
      clearRuntime();
    } catch (Throwable error) {
      ProjectLog.info(
          "hot reload old runtime cleanup failed error=" + error.getClass().getSimpleName()
              + "; restart Discord required");
      return;
    }

    ModuleResources.attach(this);
    reloadConfig();
    // Either gap leaves nothing to install into, so the old hooks stay removed and Discord must
    // restart.
    if (restoredConfiguration == null || previousClassLoader == null) {
      restartRequired = true;
      ProjectLog.info("hot reload restoration unavailable; restart Discord required");
      return;
    }
    try {
      install(previousClassLoader, restoredConfiguration);
      installed = true;
    } catch (Throwable error) {
      installed = false;
      restartRequired = true;
      ProjectLog.info(
          "hot reload hook installation failed error=" + error.getClass().getSimpleName()
              + "; restart Discord required");
    }
  }

  /**
   * Installation waits for Application.attach so it has Discord's Context for the PackageManager
   * lookup and the class loader that loads Discord's classes.
   */
  private void installBootstrapHook() {
    if (bootstrapInstalled || restartRequired) {
      return;
    }
    try {
      Method attach = Application.class.getDeclaredMethod("attach", Context.class);
      attach.setAccessible(true);
      HookHandle handle = hook(attach)
          .setId("dat.applicationAttach")
          .setExceptionMode(ExceptionMode.PROTECTIVE)
          .intercept(chain -> {
            // Attach runs to completion before installation starts, and its result is returned
            // unchanged whatever happens below.
            Object result = chain.proceed();
            try {
              Object arg = chain.getArg(0);
              if (arg instanceof Context) {
                Context context = (Context) arg;
                if (TARGET_PACKAGE.equals(context.getPackageName())) {
                  ProjectLog.info("Application.attach reached for Discord");
                  installForApplication(context, context.getClassLoader());
                }
              }
            } catch (Throwable error) {
              // Selection failures never alter the result of Application.attach.
              ProjectLog.info("hook profile selection failed errorClass=" + error.getClass().getSimpleName());
            }
            return result;
          });
      hooks.add(handle);
      bootstrapInstalled = true;
      ProjectLog.info("Application.attach bootstrap hook installed");
    } catch (Throwable error) {
      ProjectLog.info("bootstrap hook installation failed errorClass=" + error.getClass().getSimpleName());
      // The bootstrap hook itself could not be placed, so nothing is installed and
      // bootstrapInstalled stays false.
      installed = false;
    }
  }

  private void installForApplication(Context applicationContext, ClassLoader classLoader) {
    // Application.attach can fire more than once; after the first success or failure, later calls
    // do nothing.
    if (installed || restartRequired) {
      return;
    }
    try {
      PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(TARGET_PACKAGE, 0);
      int versionCode = packageInfo.versionCode;
      ProjectLog.info("selecting hook profile for versionCode=" + versionCode);
      HookConfiguration configuration = HookConfigurationLoader.load(
          getModuleApplicationInfo().sourceDir, versionCode);
      // An unsupported version is left unhooked without setting restartRequired.
      if (configuration == null) {
        // Unsupported Discord version: leave it unhooked.
        ProjectLog.warn("no hook profile for Discord versionCode=" + versionCode);
        return;
      }
      install(classLoader, configuration);
      installed = true;
    } catch (Throwable error) {
      ProjectLog.info(
          "configured hook installation failed errorClass=" + error.getClass().getSimpleName()
              + "; restart Discord required");
      installed = false;
      // Any other failure, including one thrown by install after its own rollback, blocks further
      // attempts.
      restartRequired = true;
    }
  }

  private void install(ClassLoader classLoader, HookConfiguration configuration) {
    if (restartRequired) {
      throw new IllegalStateException("Runtime lifecycle incomplete; restart Discord required");
    }
    // Checked before any shared state changes, so a missing target throws without suspending or
    // clearing the runtime.
    if (!configuration.hasAllRequiredTargets(classLoader)) {
      throw new IllegalStateException("configured required hook target is unavailable");
    }
    HookRuntime.suspend();
    // Filled by the three installers with the IDs of required hooks that took; the check after
    // them compares this set with the profile.
    Set<String> successfulRequiredHooks = new HashSet<>();
    try {
      ModuleResources.attach(this);
      ProjectLog.attach((level, tag, message) -> log(level, tag, message));
      HookConfiguration.activate(configuration);
      StructurableTextFactory.init(classLoader, configuration);
      Scheduler.MainThread.install();
      RenderDispatcher.install();
      reloadConfig();
      MessageHooks.install(this, classLoader, configuration, successfulRequiredHooks, hooks);
      EmbedHooks.install(this, classLoader, configuration, successfulRequiredHooks, hooks);
      PollHooks.install(this, classLoader, configuration, successfulRequiredHooks, hooks);
      if (!configuration.hasAllRequiredHooks(successfulRequiredHooks)) {
        throw new IllegalStateException("incomplete configured hook installation");
      }
      hookConfiguration = configuration;
      // The runtime resumes only after every required hook is present, so a partial hook set never
      // runs.
      HookRuntime.activate();
    } catch (Throwable error) {
      // Rolls back every hook placed so far; a cleanup failure is attached as suppressed to the
      // original error rather than replacing it.
      restartRequired = true;
      try {
        clearRuntime();
      } catch (Throwable cleanupError) {
        error.addSuppressed(cleanupError);
        ProjectLog.info(
            "hook installation cleanup incomplete error=" + cleanupError.getClass().getSimpleName()
                + "; restart Discord required");
      }
      throw new IllegalStateException("configured hook installation failed", error);
    }
    ProjectLog.info(
        "installed hook profile versionCode=" + configuration.versionCode()
            + " requiredHookIds=" + successfulRequiredHooks);
  }

  /**
   * Returns the first non-null loader the profile maps from a hooked method's declaring class;
   * handles with no executable, or that throw, are skipped.
   */
  private ClassLoader classLoaderFromOldHooks(
      List<HookHandle> handles, HookConfiguration configuration) {
    for (HookHandle handle : handles) {
      try {
        Executable executable = handle.getExecutable();
        Class<?> declaringClass = executable == null ? null : executable.getDeclaringClass();
        ClassLoader loader = configuration.bindingClassLoader(declaringClass);
        if (loader != null) {
          return loader;
        }
      } catch (Throwable error) {
        ProjectLog.info(
            "hot reload class loader inspection failed error=" + error.getClass().getSimpleName());
      }
    }
    return null;
  }

  private void release() {
    clearRuntime();
    // Detaching the log bridge means this instance logs nothing after teardown.
    ProjectLog.attach(null);
  }

  /**
   * Order matters: in-flight hook calls drain, then workers stop and inline icons are cleared,
   * each within 2000 ms, before hooks are removed. Shared singletons are reset last, so nothing
   * can still be using them. Any failure sets restartRequired and rethrows, leaving later state
   * uncleared.
   */
  private void clearRuntime() {
    try {
      if (!HookRuntime.suspendAndAwait(2_000L)) {
        throw new IllegalStateException("Runtime calls have not drained; restart Discord required");
      }
      if (!Scheduler.resetAndAwait(2_000L)) {
        throw new IllegalStateException("Translation workers have not stopped; restart Discord required");
      }
      if (!InlineIconSpan.resetAll(2_000L)) {
        throw new IllegalStateException("Inline icon cleanup incomplete; restart Discord required");
      }
      int failedHooks = HookCleanup.remove(hooks, HookHandle::unhook);
      // Counts the handles whose unhook failed; one remaining hook is enough to abort before state
      // is reset.
      if (failedHooks != 0) {
        throw new IllegalStateException(
            "Hook removal incomplete count=" + failedHooks + "; restart Discord required");
      }
      Scheduler.MainThread.clear();
      RenderDispatcher.reset();
      StateStore.get().onNewGeneration();
      HookBridge.get().reset();
      TranslationCache.reset();
      RerenderRegistry.clear();
      StructurableTextFactory.reset();
      ModuleResources.reset();
      bootstrapInstalled = false;
      hookConfiguration = null;
      HookConfiguration.activate(null);
    } catch (Throwable error) {
      restartRequired = true;
      throw new IllegalStateException("Runtime cleanup incomplete; restart Discord required", error);
    } finally {
      installed = false;
    }
  }

  /**
   * Only the log settings are applied here, because HookBridge is not yet configured when this
   * runs.
   */
  private void configureLogging() {
    try {
      // Unreadable settings fall back to the invalid snapshot.
      ProjectLog.configure(Config.read(getRemotePreferences("settings")));
    } catch (Throwable error) {
      ProjectLog.configure(Config.invalidSnapshot());
    }
  }

  private void reloadConfig() {
    try {
      // The same snapshot goes to both the log and HookBridge, so both see one consistent reading
      // of the settings.
      Config.Snapshot snapshot = Config.read(getRemotePreferences("settings"));
      ProjectLog.configure(snapshot);
      HookBridge.get().updateConfig(snapshot);
    } catch (Throwable error) {
      // Unreadable settings keep the runtime alive with the invalid snapshot.
      ProjectLog.configure(Config.invalidSnapshot());
      HookBridge.get().updateConfig(Config.invalidSnapshot());
    }
  }
}
