/*
 * Returns the device UUID from DeviceIdentifier as a string and caches it in a static field after
 * the first success. If that lookup throws or yields null, the call returns an empty string and
 * the next call tries again.
 */
package com.dorveria.transduck.common.time;

import android.content.Context;

import com.dorveria.transduck.feature.device.DeviceIdentifier;

import java.util.UUID;

public final class DeviceIdProvider {

    private static String cachedDeviceId;

    public static String getDeviceId(final Context context) {
        if (cachedDeviceId == null) {
            try {
                final DeviceIdentifier deviceIdentifier = new DeviceIdentifier(context);
                final UUID deviceUuid = deviceIdentifier.getDeviceUuid();
                if (deviceUuid != null) {
                    cachedDeviceId = deviceUuid.toString();
                }
            } catch (final Exception e) {
                // ignore
            }
        }

        return cachedDeviceId == null ? "" : cachedDeviceId;
    }
}
