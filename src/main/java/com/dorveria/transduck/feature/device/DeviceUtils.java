/*
 * Returns the device id from DeviceIdProvider unchanged, as the device info string.
 */
package com.dorveria.transduck.feature.device;

import android.content.Context;

import com.dorveria.transduck.common.time.DeviceIdProvider;

public final class DeviceUtils {

    // 返回基本设备信息
    public static String getDeviceInfo(Context context) {
        return DeviceIdProvider.getDeviceId(context);
    }

}
