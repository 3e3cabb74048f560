/*
 * Wraps the Sensors Analytics SDK behind one process-wide instance that holds the Context from
 * init only weakly. init must run first: it creates the SDK shared instance in debug-and-track or
 * debug-off mode, records an install event with the channel, sets the upload networks and turns on
 * automatic start, end, screen and click tracking. Every public method after that looks up the
 * Context again and quietly does nothing when init was never called or the Context has been
 * collected. Property maps are all turned into JSONObject by the same filter: invalid keys and
 * null values are dropped, boxed Boolean, Integer, Long, Float and Double pass through, and
 * anything else becomes its toString text.
 */
package com.dorveria.third.sensorsanalytics;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataDynamicSuperProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 神策数据
 */
public final class SensorsTracker {

    /* 持有 Context 的弱引用 */
    private WeakReference<Context> contextRef;

    /* 单例对象 */
    public static SensorsTracker getInstance() {
        // SingletonHolder is initialized by the JVM on the first call here, which makes creation
        // lazy and thread-safe without locking.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain the tracker.
     */
    private SensorsTracker() {
    }

    /**
     * 初始化
     */
    public void init(Context context, String serverURL, String channel, boolean debug) {
        // Only a weak reference is kept, so the tracker does not keep the Context alive; once it
        // is collected, every later call finds null and does nothing.
        contextRef = new WeakReference<>(context);
        // This call with the server URL sets up the SDK instance that the one-argument
        // sharedInstance calls below and in the public methods then reuse, so it must come before
        // them.
        if (debug) {
            // Debug 模式
            SensorsDataAPI.sharedInstance(context, serverURL, SensorsDataAPI.DebugMode.DEBUG_AND_TRACK);
        } else {
            // Production 模式
            SensorsDataAPI.sharedInstance(context, serverURL, SensorsDataAPI.DebugMode.DEBUG_OFF);
        }
        // Track first install
        trackInstall(channel);
        // 配置上传策略
        configureFlushPolicy();
        // 配置自动埋点
        enableAutoTrack();
    }

    /**
     * Null both before init and after the referent is collected; callers treat null as a reason to
     * skip the SDK call.
     */
    private Context getContext() {
        if (contextRef == null) {
            return null;
        } else {
            return contextRef.get();
        }
    }

    /* 配置上传策略 */
    private void configureFlushPolicy() {
        Context context = getContext();
        if (context != null) {
            // The policy is a bitmask of the SDK's network types: uploads go over 3G, 4G and Wi-Fi.
            SensorsDataAPI.sharedInstance(context).setFlushNetworkPolicy(SensorsDataAPI.NetworkType.TYPE_3G
                    | SensorsDataAPI.NetworkType.TYPE_4G | SensorsDataAPI.NetworkType.TYPE_WIFI);
        }
    }

    /* 记录 App 安装事件，附带渠道和首次使用时间 */
    private void trackInstall(String channel) {
        Context context = getContext();
        if (context != null) {
            // trackInstallation sits inside the try, so if building the properties throws
            // JSONException no install event is sent at all.
            try {
                JSONObject properties = new JSONObject();
                properties.put("channel", channel);
                // The time is taken at this init call, not read from any stored value.
                properties.put("FirstUseTime", new Date());
                SensorsDataAPI.sharedInstance(context).trackInstallation("AppInstall", properties);
            } catch (JSONException e) {

            }
        }
    }

    /* 开启自动埋点 */
    private void enableAutoTrack() {
        Context context = getContext();
        if (context != null) {
            // Four event types are enabled together: app start, app end, screen view and click.
            List<SensorsDataAPI.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_START);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_END);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_VIEW_SCREEN);
            eventTypeList.add(SensorsDataAPI.AutoTrackEventType.APP_CLICK);
            SensorsDataAPI.sharedInstance(context).enableAutoTrack(eventTypeList);
        }
    }

    /**
     * 登录后设置用户唯一标识
     */
    public void login(String userId) {
        // A null or empty id returns before the Context is checked, so the SDK login is never
        // called with it.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        Context context = getContext();
        if (context != null) {
            SensorsDataAPI.sharedInstance(context).login(userId);
        }
    }

    /* 名称须以字母或下划线开头，只能包含字母、数字和下划线 */
    private boolean isValidKey(String key) {
        // Null returns false without calling matches. Examples: "user_id1" and "_x" pass, "1abc"
        // fails on its first character, "page-name" fails on the hyphen, and "" fails because one
        // leading character is required.
        return (key != null) && key.matches("^[a-zA-Z_][a-zA-Z0-9_]*$");
    }

    /**
     * 记录 App 内具体页面的浏览事件。
     *
     * properties 中的每个元素：
     * Key ——String 类型，属性名，命名规则是字符串只能以字母或下划线开头，可包含数字，字母和 下划线“_”。
     * Value ——Boolean、Integer、Long、Float、Double 原样保留，其他类型转为字符串。
     * @param screenName 页面名称
     * @param properties 事件属性
     */
    public void trackViewScreen(String screenName, Map<String, Object> properties) {
        Context context = getContext();
        if (context != null) {
            // Stays null when properties is null, so the screen event is sent with no properties
            // rather than an empty object.
            JSONObject json = null;
            if (properties != null) {
                try {
                    json = new JSONObject();
                    Iterator<String> keys = properties.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys that fail the naming rule are skipped silently; the rest of the map
                        // is still converted.
                        if (isValidKey(key)) {
                            Object value = properties.get(key);
                            if (value != null) {
                                // Example: Integer 3 is stored as the number 3, while a Date, a
                                // List, or even a Short or Byte is not in this list and is stored
                                // as its toString text.
                                if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
                                    // 基本类型
                                    json.put(key, value);
                                } else {
                                    // 其他类型
                                    json.put(key, value.toString());
                                }
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
            // Outside the try, so after a JSONException the event is still sent with the entries
            // added before it; the screen name itself is not checked against the key rule.
            SensorsDataAPI.sharedInstance(context).trackViewScreen(screenName, json);
        }
    }

    /**
     * 用来记录事件。
     *
     * properties 中的每个元素：
     * Key ——String 类型，属性名，命名规则是字符串只能以字母或下划线开头，可包含数字，字母和 下划线“_”。
     * Value ——Boolean、Integer、Long、Float、Double 原样保留，其他类型转为字符串。
     *
     * @param eventName   事件名称
     * @param properties  事件属性
     */
    public void track(String eventName, Map<String, Object> properties) {

        // Unlike the screen name in trackViewScreen, the event name must itself follow the key
        // naming rule or the event is discarded.
        if (!isValidKey(eventName)) {
            return;
        }

        Context context = getContext();
        if (context != null) {
            // A null map sends the bare event; an empty map instead sends the event with an empty
            // JSONObject.
            if (properties == null) {
                SensorsDataAPI.sharedInstance(context).track(eventName);
            } else {
                try {
                    JSONObject json = new JSONObject();
                    Iterator<String> keys = properties.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (isValidKey(key)) {
                            Object value = properties.get(key);
                            if (value != null) {
                                if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
                                    // 基本类型
                                    json.put(key, value);
                                } else {
                                    // 其他类型
                                    json.put(key, value.toString());
                                }
                            }
                        }
                    }
                    // Inside the try, so a JSONException anywhere in the conversion drops the
                    // whole event, unlike trackViewScreen.
                    SensorsDataAPI.sharedInstance(context).track(eventName, json);
                } catch (JSONException e) {

                }
            }

        }
    }

    /**
     * 为 view 设置 properties
     *
     * properties 中的每个元素：
     * Key ——String 类型，属性名，命名规则是字符串只能以字母或下划线开头，可包含数字，字母和 下划线“_”。
     * Value ——Boolean、Integer、Long、Float、Double 原样保留，其他类型转为字符串。
     * @param view 要设置的view
     * @param properties  事件属性
     */
    public void setViewProperties(View view, Map<String, Object> properties) {
        // A null view or null map returns at once; an empty map still reaches the SDK as an empty
        // JSONObject.
        if ((view == null) || (properties == null)) {
            return;
        }
        Context context = getContext();
        if (context != null) {
            try {
                JSONObject properties_json = new JSONObject();
                Iterator<String> keys = properties.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (isValidKey(key)) {
                        Object value = properties.get(key);
                        if (value != null) {
                            if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
                                // 基本类型
                                properties_json.put(key, value);
                            } else {
                                // 其他类型
                                properties_json.put(key, value.toString());
                            }
                        }
                    }
                }
                // Skipped entirely if the conversion throws JSONException.
                SensorsDataAPI.sharedInstance(context).setViewProperties(view, properties_json);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * 根据Flush的条件决定是否立即向数据接收方发送数据
     * @param immediate true，直接发送
     */
    public void flush(boolean immediate) {
        // With false the call does nothing, and pending events wait for the SDK's own upload
        // rules.
        if (immediate) {
            Context context = getContext();
            if (context != null) {
                SensorsDataAPI.sharedInstance(context).flush();
            }
        }
    }

    /**
     * 注册在每个事件里都携带的一组通用属性
     *
     * @param superProperties 通用属性
     */
    public void registerSuperProperties(Map<String, Object> superProperties) {
        // A null map returns without touching the SDK; an empty map registers an empty set.
        if (superProperties == null) {
            return;
        }
        Context context = getContext();
        if (context != null) {
            try {
                JSONObject json = new JSONObject();
                Iterator<String> keys = superProperties.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (isValidKey(key)) {
                        Object value = superProperties.get(key);
                        if (value != null) {
                            if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
                                // 基本类型
                                json.put(key, value);
                            } else {
                                // 其他类型
                                json.put(key, value.toString());
                            }
                        }
                    }
                }
                // Not reached after a JSONException, so nothing from this call is registered.
                SensorsDataAPI.sharedInstance(context).registerSuperProperties(json);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * 动态公共属性
     */
    public void registerDynamicSuperProperties(final DynamicPropertiesProvider provider) {
        // The Context is checked only once, at registration; after that the SDK calls the callback
        // below on its own.
        Context context = getContext();
        if (context != null) {
            SensorsDataAPI.sharedInstance(context).registerDynamicSuperProperties(new SensorsDataDynamicSuperProperties() {
                @Override
                public JSONObject getDynamicSuperProperties() {
                    // getProperties is called here and again below; only the second result is
                    // converted, and a null from this first call makes the callback return null.
                    if ((provider == null) || (provider.getProperties() == null)) {
                        return null;
                    }
                    Map<String, Object> properties = provider.getProperties();
                    JSONObject json = new JSONObject();
                    try {
                        Iterator<String> keys = properties.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (isValidKey(key)) {
                                Object value = properties.get(key);
                                if (value != null) {
                                    if (value instanceof Boolean || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double) {
                                        // 基本类型
                                        json.put(key, value);
                                    } else {
                                        // 其他类型
                                        json.put(key, value.toString());
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                    // Returned even after a JSONException, with only the entries converted before
                    // it.
                    return json;
                }
            });
        }
    }

    /**
     * 动态公共属性提供者
     */
    public interface DynamicPropertiesProvider {

        /**
         * Returning null means no dynamic properties are added to that event.
         */
        HashMap<String, Object> getProperties();
    }

    /* 单例模式的静态内部类方式 */
    private static final class SingletonHolder {

        /**
         * Created once, when SingletonHolder is first initialized.
         */
        private static final SensorsTracker INSTANCE = new SensorsTracker();
    }
}
