// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
package io.realm.exceptions;

public class RealmError extends Error {
}
