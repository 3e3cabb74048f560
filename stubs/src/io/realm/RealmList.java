// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// A to-many link of a model object: a plain ArrayList. b(), e() and f() are the obfuscated names of
// isValid(), where() and deleteAllFromRealm().
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

    transient RealmStore realmStore;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    public boolean isManaged() {
        return realmStore != null;
    }

    public boolean isValid() {
        return true;
    }

    /** A query over the objects now in this list. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(null, () -> new ArrayList<>(this));
    }

    /** Deletes every object in the list from its Realm and empties the list. */
    public boolean deleteAllFromRealm() {
        boolean any = false;
        for (Object item : new ArrayList<>(this)) {
            if (item instanceof RealmObject && ((RealmObject) item).isManaged() && ((RealmObject) item).isValid()) {
                ((RealmObject) item).deleteFromRealm();
                any = true;
            }
        }
        clear();
        return any;
    }

    /** isValid() */
    public boolean b() {
        return isValid();
    }

    /** where() */
    public RealmQuery<E> e() {
        return where();
    }

    /** deleteAllFromRealm() */
    public boolean f() {
        return deleteAllFromRealm();
    }
}
