// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
