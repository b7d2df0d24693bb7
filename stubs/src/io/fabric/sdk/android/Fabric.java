// A stand-in for Fabric (not served): records that kits were started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static boolean initialized;

    public static void with(Context context, Object... kits) {
        initialized = kits.length > 0;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
