// Stand-in for Crashlytics (com.crashlytics.android), an outside crash-reporting service that cannot
// run here; as a Fabric kit it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
