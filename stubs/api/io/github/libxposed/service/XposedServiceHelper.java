/*
 * Stand-in for the libxposed service helper (io.github.libxposed.service): the framework is taken
 * as present, so a registered listener is handed the stand-in service at once.
 */
package io.github.libxposed.service;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        listener.onServiceBind(XposedService.INSTANCE);
    }
}
