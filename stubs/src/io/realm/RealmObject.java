// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Base class of model classes. An object is managed when it is one of the instances held by an
// in-memory store.
package io.realm;

public abstract class RealmObject {

    transient RealmStore realmStore;
    transient boolean realmDeleted;

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public boolean isValid() {
        return realmStore == null || !realmDeleted;
    }

    public void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realmDeleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realmStore.delete(this);
    }
}
