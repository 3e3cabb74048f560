// Stand-in for Fabric (io.fabric.sdk.android), an outside crash-reporting service that cannot run here; reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    /**
     * Kits are ignored here, whereas Fabric would start each one.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
