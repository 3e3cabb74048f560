// Stand-in for Fabric (io.fabric.sdk.android), an outside crash-reporting service that cannot run here; reports nothing.
package io.fabric.sdk.android;

/** A feature started through {@link Fabric#with}. */
public abstract class Kit {
}
