/*
 * Builds SyncManager objects from seven providers. The factory stores the providers, get pulls one
 * value from each and passes them to newInstance, and newInstance calls the SyncManager
 * constructor directly. The static create method builds the factory from the provider references.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyncManager_Factory implements Factory<SyncManager> {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the value passed as the versionName argument; it is typed only as String, so whatever
   * string this provider yields becomes that argument.
   */
  private final Provider<String> stringProvider;

  private final Provider<IInternalServerSettings> settingsProvider;

  private final Provider<IRegistryInstance> registryProvider;

  private final Provider<IEventRepository> eventRepositoryProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  public SyncManager_Factory(Provider<Context> contextProvider, Provider<String> stringProvider,
      Provider<IInternalServerSettings> settingsProvider,
      Provider<IRegistryInstance> registryProvider,
      Provider<IEventRepository> eventRepositoryProvider,
      Provider<IInternalAssetManager> assetManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    this.contextProvider = contextProvider;
    this.stringProvider = stringProvider;
    this.settingsProvider = settingsProvider;
    this.registryProvider = registryProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Each call pulls values from all seven providers in constructor order and returns a new
   * SyncManager; whether those arguments are shared between calls depends on the providers.
   */
  @Override
  public SyncManager get() {
    return newInstance(contextProvider.get(), stringProvider.get(), settingsProvider.get(),
        registryProvider.get(), eventRepositoryProvider.get(), assetManagerProvider.get(), clockProvider.get());
  }

  public static SyncManager_Factory create(Provider<Context> contextProvider,
      Provider<String> stringProvider, Provider<IInternalServerSettings> settingsProvider,
      Provider<IRegistryInstance> registryProvider,
      Provider<IEventRepository> eventRepositoryProvider,
      Provider<IInternalAssetManager> assetManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    return new SyncManager_Factory(contextProvider, stringProvider, settingsProvider,
        registryProvider, eventRepositoryProvider, assetManagerProvider, clockProvider);
  }

  /**
   * Builds a SyncManager without any providers, for callers that already hold every argument; the
   * arguments pass through unchanged in the same order.
   */
  public static SyncManager newInstance(Context context, String versionName,
      IInternalServerSettings settings, IRegistryInstance registry,
      IEventRepository eventRepository, IInternalAssetManager assetManager, IVirtuosoClock clock) {
    return new SyncManager(context, versionName, settings, registry, eventRepository, assetManager, clock);
  }
}
