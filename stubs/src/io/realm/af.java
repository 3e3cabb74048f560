// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Read-only collection of query results (the obfuscated base class of RealmResults; the app's
// models declare linking-object fields with this type). a() and b() are the obfuscated names of
// isValid() and deleteAllFromRealm().
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class af<E> extends AbstractList<E> {

    private final List<E> items;
    private final Supplier<List<E>> live;

    af(List<E> items, Supplier<List<E>> live) {
        this.items = items;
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

    public boolean isValid() {
        return true;
    }

    /** Deletes every object in these results from its Realm. */
    public boolean deleteAllFromRealm() {
        boolean any = false;
        for (E item : new ArrayList<>(data())) {
            if (item instanceof RealmObject && ((RealmObject) item).isManaged() && ((RealmObject) item).isValid()) {
                ((RealmObject) item).deleteFromRealm();
                any = true;
            }
        }
        if (live == null) {
            items.clear();
        }
        return any;
    }

    /** isValid() */
    public boolean a() {
        return isValid();
    }

    /** deleteAllFromRealm() */
    public boolean b() {
        return deleteAllFromRealm();
    }
}
