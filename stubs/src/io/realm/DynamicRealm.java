// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Handed to RealmMigration.migrate; the stand-in has no schema to edit, so it has no members.
package io.realm;

public class DynamicRealm {
}
