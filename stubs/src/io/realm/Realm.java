// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Keeps data in memory per configuration name (see RealmStore); data outlives closed instances
// for the JVM's lifetime.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.IdentityHashMap;

public class Realm implements Closeable {

    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;
    private Object snapshot;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Data is kept in memory, so there is nothing to set up. */
    public static synchronized void init(Context context) {
        // The context is never read, so a null context is accepted here, whereas real Realm.init
        // rejects it with an IllegalArgumentException.
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call builds a new instance over the store shared by that name. Real Realm hands
        // back the same reference-counted instance for every call on one thread, so there two
        // calls on a thread give identical objects, which never happens here.
        return new Realm(RealmStore.open(configuration));
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException(
                    "This Realm instance has already been closed, making it unusable.");
        }
    }

    // ---- transactions --------------------------------------------------------------------------

    public void beginTransaction() {
        checkOpen();
        if (snapshot != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        snapshot = store.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            store.adoptAssigned();
        } finally {
            endTransaction();
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        try {
            store.restore(snapshot);
        } finally {
            endTransaction();
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (snapshot == null) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void endTransaction() {
        snapshot = null;
        store.writeLock.unlock();
    }

    // ---- objects -------------------------------------------------------------------------------

    public <E extends RealmObject> RealmQuery<E> where(final Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz, () -> store.all(clazz));
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return store.create(clazz, primaryKeyValue);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object != null && RealmStore.meta(object.getClass()).pk == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.requireWrite();
        return (E) store.copyIn(object, true, new IdentityHashMap<>());
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (snapshot != null) {
            cancelTransaction();
        }
        closed = true;
    }
}
