/*
 * Stand-in for the libxposed framework API (io.github.libxposed.api), which no registry serves
 * here. It keeps each placed hook in a process-wide table; a host that calls a hooked method
 * through invoke runs it through the hook's interceptors, and chain.proceed runs the original body.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public interface XposedInterface {
    HookBuilder hook(Executable origin);

    void log(int priority, String tag, String message);

    ApplicationInfo getModuleApplicationInfo();

    SharedPreferences getRemotePreferences(String group);

    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** The original body of a hooked method, as the host runs it with the given arguments. */
    interface Original {
        Object call(Object thisObject, Object[] args) throws Throwable;
    }

    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface HookHandle {
        Executable getExecutable();

        void unhook();
    }

    final class HookBuilder {
        private final Executable origin;
        private String id;
        private ExceptionMode mode = ExceptionMode.DEFAULT;

        HookBuilder(Executable origin) {
            this.origin = origin;
        }

        public HookBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public HookBuilder setExceptionMode(ExceptionMode mode) {
            this.mode = mode;
            return this;
        }

        public HookHandle intercept(Hooker hooker) {
            Hook hook = new Hook(origin, id, mode, hooker);
            HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(hook);
            return hook;
        }
    }

    /** Every hook that is placed and not yet removed, by hooked method. */
    Map<Executable, List<Hook>> HOOKS = new ConcurrentHashMap<>();

    /** Runs a hooked method as the framework would: interceptors in order, then the original. */
    static Object invoke(Executable method, Object thisObject, Object[] args, Original original)
            throws Throwable {
        List<Hook> hooks = new ArrayList<>(HOOKS.getOrDefault(method, Collections.emptyList()));
        return new Link(method, thisObject, args, original, hooks, 0).proceed(args);
    }

    final class Hook implements HookHandle {
        final Executable origin;
        final String id;
        final ExceptionMode mode;
        final Hooker hooker;

        Hook(Executable origin, String id, ExceptionMode mode, Hooker hooker) {
            this.origin = origin;
            this.id = id;
            this.mode = mode;
            this.hooker = hooker;
        }

        @Override
        public Executable getExecutable() {
            return origin;
        }

        @Override
        public void unhook() {
            List<Hook> hooks = HOOKS.get(origin);
            if (hooks != null) hooks.remove(this);
        }
    }

    final class Link implements Chain {
        private final Executable method;
        private final Object thisObject;
        private final Object[] args;
        private final Original original;
        private final List<Hook> hooks;
        private final int index;
        private boolean proceeded;
        private Object result;

        Link(Executable method, Object thisObject, Object[] args, Original original,
             List<Hook> hooks, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.original = original;
            this.hooks = hooks;
            this.index = index;
        }

        @Override
        public Executable getExecutable() {
            return method;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            proceeded = true;
            if (index >= hooks.size()) {
                result = original.call(thisObject, newArgs);
                return result;
            }
            Hook hook = hooks.get(index);
            Link next = new Link(method, thisObject, newArgs, original, hooks, index + 1);
            try {
                return hook.hooker.intercept(next);
            } catch (Throwable error) {
                // A protective hook that fails is skipped: the call goes on as if it were absent.
                if (hook.mode != ExceptionMode.PROTECTIVE) throw error;
                android.util.Log.w("XposedStandIn", "hook " + hook.id + " threw", error);
                return next.proceeded ? next.result : next.proceed(newArgs);
            }
        }
    }
}
