// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Handed to RealmMigration.migrate; the stand-in has no schema to edit, so it only tells the version.
package io.realm;

import java.io.Closeable;

public class DynamicRealm implements Closeable {

    private final long version;

    DynamicRealm(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public void close() {
    }
}
