// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    private final String path;

    public RealmMigrationNeededException(String path, String detailMessage) {
        super(detailMessage);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
