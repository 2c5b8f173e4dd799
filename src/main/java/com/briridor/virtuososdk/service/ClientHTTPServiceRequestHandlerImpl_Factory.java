/*
 * Dagger factory that builds a VirtuosoProxyDispatcher from eight providers. A caller first gets a
 * factory through create or the constructor, which only stores the providers, and then calls get,
 * which reads one value from each provider and hands them to newInstance. Because newInstance
 * always calls new, every get returns a fresh dispatcher, even when the providers return shared
 * objects. Whether the dependencies themselves are shared depends on each provider's own scope.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The local HTTP proxy's request handler, VirtuosoProxyDispatcher.
 */
public final class ClientHTTPServiceRequestHandlerImpl_Factory implements Factory<VirtuosoProxyDispatcher> {
  /**
   * Each field holds a provider rather than a value, so nothing is built until get runs, and each
   * get asks the provider again.
   */
  private final Provider<Assets> assetManagerProvider;

  private final Provider<Context> contextProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IRegistryInstance> registryProvider;

  private final Provider<IEventRepository> eventRepositoryProvider;

  private final Provider<IEngVAdManager> adManagerProvider;

  private final Provider<IInternalPlaylistManager> playlistManagerProvider;

  /**
   * Stores the eight providers without calling any of them, so building the factory never triggers
   * the construction of a dependency.
   */
  public ClientHTTPServiceRequestHandlerImpl_Factory(Provider<Assets> assetManagerProvider,
      Provider<Context> contextProvider, Provider<IVirtuosoClock> clockProvider,
      Provider<IInternalSettings> settingsProvider, Provider<IRegistryInstance> registryProvider,
      Provider<IEventRepository> eventRepositoryProvider, Provider<IEngVAdManager> adManagerProvider,
      Provider<IInternalPlaylistManager> playlistManagerProvider) {
    this.assetManagerProvider = assetManagerProvider;
    this.contextProvider = contextProvider;
    this.clockProvider = clockProvider;
    this.settingsProvider = settingsProvider;
    this.registryProvider = registryProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.adManagerProvider = adManagerProvider;
    this.playlistManagerProvider = playlistManagerProvider;
  }

  @Override
  public VirtuosoProxyDispatcher get() {
    // Calls each provider exactly once per get, in parameter order, and then constructs a new
    // dispatcher. Two calls to get therefore give two separate dispatchers.
    return newInstance(assetManagerProvider.get(), contextProvider.get(), clockProvider.get(), settingsProvider.get(),
        registryProvider.get(), eventRepositoryProvider.get(), adManagerProvider.get(), playlistManagerProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static ClientHTTPServiceRequestHandlerImpl_Factory create(Provider<Assets> assetManagerProvider,
      Provider<Context> contextProvider, Provider<IVirtuosoClock> clockProvider,
      Provider<IInternalSettings> settingsProvider, Provider<IRegistryInstance> registryProvider,
      Provider<IEventRepository> eventRepositoryProvider, Provider<IEngVAdManager> adManagerProvider,
      Provider<IInternalPlaylistManager> playlistManagerProvider) {
    return new ClientHTTPServiceRequestHandlerImpl_Factory(assetManagerProvider, contextProvider, clockProvider,
        settingsProvider, registryProvider, eventRepositoryProvider, adManagerProvider, playlistManagerProvider);
  }

  /**
   * Lets code that already holds the eight values build a dispatcher without providers. The
   * arguments go straight to the VirtuosoProxyDispatcher constructor in this order.
   */
  public static VirtuosoProxyDispatcher newInstance(Assets assetManager, Context context, IVirtuosoClock clock,
      IInternalSettings settings, IRegistryInstance registry, IEventRepository eventRepository, IEngVAdManager adManager,
      IInternalPlaylistManager playlistManager) {
    return new VirtuosoProxyDispatcher(assetManager, context, clock, settings, registry, eventRepository, adManager, playlistManager);
  }
}
