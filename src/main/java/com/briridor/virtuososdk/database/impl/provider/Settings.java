package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.os.Bundle;

import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The engine's settings, kept in the registry under "setting_" names. Values set here are read
 * back at once (the registry stores them later); others are read from the registry when first
 * asked for. Each change is broadcast to the service and the clients as SETTING_CHANGED with its
 * Common.SettingFlag.
 */
@Singleton
public class Settings implements IInternalSettings {
    private static final long UNLIMITED = -1;
    /** Held for a setting cleared here (the map holds no nulls). */
    private static final String CLEARED = "\u0000";

    private final Context context;
    private final String authority;
    private final IRegistryInstance registry;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Inject
    public Settings(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority, IRegistryInstance registry) {
        this.context = context;
        this.authority = authority;
        this.registry = registry;
    }

    private String get(String name) {
        String value = values.get(name);
        if (value == null) {
            value = registry.get("setting_" + name);
            if (value != null) {
                String prior = values.putIfAbsent(name, value);
                if (prior != null) value = prior;
            }
        }
        return CLEARED.equals(value) ? null : value;
    }

    private long getLong(String name, long defaultValue) {
        String value = get(name);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void set(String name, String value, int flag) {
        values.put(name, value == null ? CLEARED : value);
        registry.set("setting_" + name, value);
        Bundle b = new Bundle();
        b.putString(Common.CLIENT_PACKAGE, authority);
        b.putInt("flags", flag);
        CommonUtil.Broadcasts.sendBroadcast(authority + ".virtuoso.intent.action.SETTING_CHANGED", b,
                VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    @Override
    public ISettings setCellularDataQuota(long quota) {
        set("cell_quota", Long.toString(quota), Common.SettingFlag.SETTING_QUOTA);
        return this;
    }

    @Override
    public long getCellularDataQuota() {
        return getLong("cell_quota", UNLIMITED);
    }

    @Override
    public long getCellularDataQuotaStart() {
        return getLong("cell_quota_start", 0);
    }

    @Override
    public void resetCellularDataQuotaStart() {
        set("cell_quota_start", Long.toString(System.currentTimeMillis() / 1000), Common.SettingFlag.SETTING_QUOTA_START_DATE);
    }

    @Override
    public ISettings setBatteryThreshold(float threshold) {
        set("battery_threshold", Float.toString(threshold), Common.SettingFlag.SETTING_BATTERY_THRESHOLD);
        return this;
    }

    @Override
    public float getBatteryThreshold() {
        String value = get("battery_threshold");
        try {
            return value == null ? 0.2f : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0.2f;
        }
    }

    @Override
    public int getBatteryThresholdAsInt() {
        return Math.round(getBatteryThreshold() * 100);
    }

    @Override
    public ISettings setResetOnContentSizeChange(boolean reset) {
        set("reset_on_size_change", Boolean.toString(reset), Common.SettingFlag.SETTING_RESET_ON_RESIZE);
        return this;
    }

    @Override
    public ISettings setMaxStorageAllowed(long maxStorage) {
        set("max_storage", Long.toString(maxStorage), Common.SettingFlag.SETTING_MAX_STORAGE);
        return this;
    }

    @Override
    public long getMaxStorageAllowed() {
        return getLong("max_storage", Long.MAX_VALUE / (1024 * 1024));
    }

    @Override
    public long getHeadroom() {
        return getLong("headroom", 1024);
    }

    @Override
    public ISettings setGlobalRequestHeaders(Bundle headers) {
        String json = null;
        if (headers != null) {
            JSONObject o = new JSONObject();
            try {
                for (String key : headers.keySet()) o.put(key, headers.getString(key));
            } catch (JSONException e) {
                Logger.e("Cannot store the request headers", e);
            }
            json = o.toString();
        }
        set("global_headers", json, Common.SettingFlag.SETTING_GLOBAL_HTTP_HEADERS);
        return this;
    }

    @Override
    public Bundle getGlobalRequestHeaders() {
        String json = get("global_headers");
        if (json == null) return null;
        Bundle headers = new Bundle();
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.putString(key, o.getString(key));
            }
        } catch (JSONException e) {
            Logger.e("Cannot read the request headers", e);
        }
        return headers;
    }

    @Override
    public String getDestinationPath() {
        String path = get("destination_path");
        return path == null ? "" : path;
    }

    @Override
    public boolean destinationPathIsAbsolute() {
        return Boolean.parseBoolean(get("destination_absolute"));
    }

    /** Values not yet read are read when asked for; those set here are the latest. */
    @Override
    public IInternalSettings refresh() {
        return this;
    }

    @Override
    public boolean getRemoveNotificationOnPause() {
        return Boolean.parseBoolean(get("remove_notification_on_pause"));
    }

    @Override
    public int getHTTPConnectionTimeout() {
        return (int) getLong("http_connection_timeout", Common.DEFAULT_HTTP_CONNECTION_TIMEOUT);
    }

    @Override
    public int getHTTPSocketTimeout() {
        return (int) getLong("http_socket_timeout", Common.DEFAULT_HTTP_SOCKET_TIMEOUT);
    }

    @Override
    public int getSegmentErrorHttpCode() {
        return (int) getLong("segment_error_http_code", 0);
    }

    @Override
    public int getDownloadThrottle() {
        return (int) getLong("download_throttle", 0);
    }

    @Override
    public void setDownloadThrottle(int throttle) {
        set("download_throttle", Integer.toString(throttle), Common.SettingFlag.SETTING_SEGMENT_RATE);
    }
}
