// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
package io.realm;

public class RealmConfiguration {

    private final String name;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
    }

    String getRealmFileName() {
        return name;
    }

    /** The store lives as long as the process, so its schema version never changes: no migration runs. */
    public static class Builder {
        private String name = "default.realm";

        public Builder name(String filename) {
            name = filename;
            return this;
        }

        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        /** Modules only declare the schema; the stand-in stores any model class. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
