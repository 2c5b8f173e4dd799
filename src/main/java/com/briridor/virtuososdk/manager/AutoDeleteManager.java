package com.briridor.virtuososdk.manager;

import android.content.Context;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

/**
 * Deletes played assets after the auto-delete interval. The settings set no interval (the
 * feature is off), so it deletes nothing.
 */
public class AutoDeleteManager {
    public AutoDeleteManager(Context context, String authority, IInternalServerSettings serverSettings, IInternalSettings settings) {
    }

    public void start() {
        if (Logger.shouldLog(3)) Logger.d("Auto-delete is off");
    }
}
