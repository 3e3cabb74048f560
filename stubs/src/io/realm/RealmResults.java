// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
package io.realm;

import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends af<E> {

    RealmResults(List<E> items) {
        super(items, null);
    }

    /** Results recomputed on every access (used for linking objects). */
    RealmResults(Supplier<List<E>> live) {
        super(null, live);
    }
}
