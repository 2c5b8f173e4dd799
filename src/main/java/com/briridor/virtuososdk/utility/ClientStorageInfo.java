package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The storage downloads may still use: what the max storage setting leaves after the downloads
 * there are, and no more than the disk has free above the headroom setting.
 */
public class ClientStorageInfo {
    private static final long MB = 1024L * 1024L;

    private final Context context;
    private final IRegistryInstance registry;
    private final IInternalSettings settings;
    private final Assets assets;
    private long available;

    @Inject
    public ClientStorageInfo(@Named("AppAuthority") String authority, @Named("ApplicationContext") Context context, IRegistryInstance registry, IInternalSettings settings, Assets assets) {
        this.context = context;
        this.registry = registry;
        this.settings = settings;
        this.assets = assets;
    }

    /** Measures the storage anew. */
    public synchronized void update() {
        String root = registry.GetRegistryBaseDestinationPath(context, settings);
        if (TextUtils.isEmpty(root) || !new java.io.File(root).isDirectory()) root = context.getFilesDir().getAbsolutePath();
        long free = new StatFs(root).getAvailableBytes() - settings.getHeadroom() * MB;
        long allowed = settings.getMaxStorageAllowed() * MB - (long) (assets.usedMBStorage() * MB);
        available = Math.max(0, Math.min(free, allowed));
    }

    /** Bytes downloads may still use, as last measured. */
    public synchronized long getAvailable() {
        return available;
    }
}
