package com.briridor.virtuososdk.internal.impl;

import android.os.Bundle;

import com.briridor.common.utility.CommonSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

import java.util.Collections;
import java.util.Map;

/**
 * The download SDK's settings as the shared components read them: the licence key of the
 * manifest and the request headers of the settings.
 */
public class CommonSettingsImpl implements CommonSettings {
    private final IInternalSettings settings;

    public CommonSettingsImpl(IInternalSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getLicenseKey() {
        String key = com.briridor.common.utility.CommonUtil.Companion.getLicenseKey();
        return key == null || key.isEmpty() ? null : key;
    }

    @Override
    public String getNotificationText(String key) {
        return null;
    }

    @Override
    public Bundle getDefaultRequestHeaders() {
        return settings.getGlobalRequestHeaders();
    }

    @Override
    public Map<String, String> getPlatformDRMProperties() {
        return Collections.emptyMap();
    }
}
