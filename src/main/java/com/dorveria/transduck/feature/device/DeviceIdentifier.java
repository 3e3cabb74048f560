package com.dorveria.transduck.feature.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Builds one process-wide UUID, persisted in shared preferences so later runs reuse the stored
 * value.
 */
public final class DeviceIdentifier {

    protected static UUID deviceUuid;

    public DeviceIdentifier(Context context){
        // Double-checked lock: the first constructor computes the id and every later one skips all
        // work.
        if (deviceUuid == null) {
            synchronized (DeviceIdentifier.class){
                if(deviceUuid == null){
                    final SharedPreferences prefs = context.getSharedPreferences(
                            "transduck_device_id.xml", 0);
                    final String id = prefs.getString("transduck_device_id", null);
                    if(id != null){
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);
                    }else{
                        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        // Use the Android ID unless it's broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random number which we store
                        // to a prefs file
                        try{
                            // A missing Android ID and one known bad value are skipped and the
                            // device id is tried instead.
                            if(androidId != null && !"9774d56d682e549c".equals(androidId)){
                                // Name-based UUID, so the same Android ID always gives the same
                                // UUID.
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            }else{
                                final String deviceId = ((TelephonyManager)context.getSystemService(
                                        Context.TELEPHONY_SERVICE)).getDeviceId();
                                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))
                                        : UUID.randomUUID();
                            }
                        }catch (UnsupportedEncodingException e){
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString("transduck_device_id", deviceUuid.toString()).commit();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid(){
        return deviceUuid;
    }

}
