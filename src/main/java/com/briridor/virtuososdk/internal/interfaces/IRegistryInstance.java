package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

/**
 * The engine's registry of named values, and its media folders.
 */
public interface IRegistryInstance {
    /** Told when the registry has been loaded. */
    interface RegistryLoadedObserver {
        void registryLoaded();
    }

    String get(String name);

    void set(String name, String value);

    boolean isLoaded();

    void addObserver(RegistryLoadedObserver observer);

    void removeObserver(RegistryLoadedObserver observer);

    String GetRegistryBaseDestinationPath(Context context, IInternalSettings settings);

    String GetRegistryAdvertDestinationPath(Context context, IInternalSettings settings);
}
