// Stand-in for Fabric (io.fabric.sdk.android), an outside crash-reporting service that cannot run here; reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = Collections.unmodifiableList(kits);
    }

    /** The first call sets up the (no-op) instance; later calls return it unchanged. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (singleton == null) {
            singleton = new Fabric(new ArrayList<>(Arrays.asList(kits == null ? new Kit[0] : kits)));
        }
        return singleton;
    }

    public List<Kit> getKits() {
        return kits;
    }
}
