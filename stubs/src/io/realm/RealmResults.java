// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Read-only collection of query results; the app's models also declare linking-object fields
// with this type.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> items;
    private final Supplier<List<E>> live;

    RealmResults(List<E> items) {
        this.items = items;
        this.live = null;
    }

    /** Results recomputed on every access (used for linking objects). */
    RealmResults(Supplier<List<E>> live) {
        this.items = null;
        this.live = live;
    }

    private List<E> data() {
        return live != null ? live.get() : items;
    }

    @Override
    public E get(int index) {
        return data().get(index);
    }

    @Override
    public int size() {
        return data().size();
    }

    /**
     * Always true in this stub; Realm's gives false once its Realm is closed.
     */
    public boolean isValid() {
        return true;
    }

    /** Deletes every object in these results from its Realm. */
    public boolean deleteAllFromRealm() {
        boolean any = false;
        for (E item : new ArrayList<>(data())) {
            if (item instanceof RealmObject && ((RealmObject) item).realmStore != null && ((RealmObject) item).isValid()) {
                ((RealmObject) item).deleteFromRealm();
                any = true;
            }
        }
        if (live == null) {
            items.clear();
        }
        return any;
    }
}
