// Stand-in for Fabric (io.fabric.sdk.android), an outside crash-reporting service that cannot run here; reports nothing.
// The app's code calls Fabric.with under its obfuscated name c.a.
package io.fabric.sdk.android;

import android.content.Context;

public final class c {

    private c() {
    }

    /** Fabric.with(Context, Kit...) */
    public static Fabric a(Context context, Kit... kits) {
        return Fabric.with(context, kits);
    }
}
