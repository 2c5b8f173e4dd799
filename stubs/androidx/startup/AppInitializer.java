// Stand-in for androidx.startup's AppInitializer: runs the Initializers named in the manifest's InitializationProvider meta-data, dependencies first.
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AppInitializer {
    private static final String STARTUP = "androidx.startup";
    private static AppInitializer instance;

    private final Context context;
    private final Map<Class<?>, Object> initialized = new HashMap<>();
    private final Set<Class<?>> running = new HashSet<>();

    private AppInitializer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AppInitializer getInstance(Context context) {
        if (instance == null) instance = new AppInitializer(context);
        return instance;
    }

    /** Runs the initializer (after its dependencies) unless it already ran; returns its result. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T initializeComponent(Class<? extends Initializer<T>> component) {
        if (initialized.containsKey(component)) return (T) initialized.get(component);
        if (!running.add(component)) throw new IllegalStateException("Cycle in initializer dependencies: " + component.getName());
        try {
            Initializer<T> initializer = component.getDeclaredConstructor().newInstance();
            for (Class<? extends Initializer<?>> dependency : initializer.dependencies()) {
                initializeComponent((Class) dependency);
            }
            T result = initializer.create(context);
            initialized.put(component, result);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create initializer " + component.getName(), e);
        } finally {
            running.remove(component);
        }
    }

    public boolean isEagerlyInitialized(Class<? extends Initializer<?>> component) {
        return initialized.containsKey(component);
    }

    /** Runs each Initializer named with the value "androidx.startup" in the provider's meta-data. */
    @SuppressWarnings("unchecked")
    synchronized void discoverAndInitialize() {
        try {
            ProviderInfo info = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, InitializationProvider.class), PackageManager.GET_META_DATA);
            Bundle metadata = info.metaData;
            if (metadata == null) return;
            for (String key : metadata.keySet()) {
                if (STARTUP.equals(metadata.getString(key))) {
                    Class<?> component = Class.forName(key);
                    if (Initializer.class.isAssignableFrom(component)) initializeComponent((Class) component);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot discover initializers", e);
        }
    }
}
