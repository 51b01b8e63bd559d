package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (io.fabric.sdk.android, the host of crash-reporting kits, a service that is
 * not rebuilt): with() keeps the application context and the kits it is given.
 */
public class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final Object[] kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        singleton = new Fabric(context.getApplicationContext(), kits);
        return singleton;
    }
}
