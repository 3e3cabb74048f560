// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// A to-many link of a model object: a plain ArrayList.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    transient RealmStore realmStore;

    public RealmList() {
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
            if (item instanceof RealmObject && ((RealmObject) item).realmStore != null && ((RealmObject) item).isValid()) {
                ((RealmObject) item).deleteFromRealm();
                any = true;
            }
        }
        clear();
        return any;
    }
}
