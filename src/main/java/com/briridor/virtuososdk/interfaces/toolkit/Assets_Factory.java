/*
 * Builds Assets objects for Dagger's graph from ten providers, one for each constructor argument
 * of Assets. The providers are held from construction onward and are asked for their values only
 * when get() runs, so each get() call asks every provider again and constructs a new Assets.
 * Whether the dependencies themselves are shared depends on how each provider is scoped. Callers
 * that already hold the ten values can use the static newInstance and skip the providers.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Assets_Factory implements Factory<Assets> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IInternalServerSettings> serverSettingsProvider;

  private final Provider<IRegistryInstance> registryProvider;

  private final Provider<IEventRepository> eventRepositoryProvider;

  private final Provider<IParsingServiceManager> parsingServiceManagerProvider;

  private final Provider<IEngVAdManager> adManagerProvider;

  private final Provider<IInternalPlaylistManager> playlistManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  /**
   * Stores the providers without calling them, so building the factory never creates any
   * dependency; the argument order is the same as in newInstance and in the Assets constructor.
   */
  public Assets_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalServerSettings> serverSettingsProvider, Provider<IRegistryInstance> registryProvider, Provider<IEventRepository> eventRepositoryProvider, Provider<IParsingServiceManager> parsingServiceManagerProvider, Provider<IEngVAdManager> adManagerProvider, Provider<IInternalPlaylistManager> playlistManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.settingsProvider = settingsProvider;
    this.serverSettingsProvider = serverSettingsProvider;
    this.registryProvider = registryProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.parsingServiceManagerProvider = parsingServiceManagerProvider;
    this.adManagerProvider = adManagerProvider;
    this.playlistManagerProvider = playlistManagerProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public Assets get() {
    // Resolves the providers left to right, context first and clock last, on every call; a
    // provider that throws stops the build before Assets is constructed.
    return newInstance(contextProvider.get(), authorityProvider.get(), settingsProvider.get(), serverSettingsProvider.get(), registryProvider.get(), eventRepositoryProvider.get(), parsingServiceManagerProvider.get(), adManagerProvider.get(), playlistManagerProvider.get(), clockProvider.get());
  }

  /**
   * Equivalent to the constructor; nothing is resolved until get() is called.
   */
  public static Assets_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalServerSettings> serverSettingsProvider, Provider<IRegistryInstance> registryProvider, Provider<IEventRepository> eventRepositoryProvider, Provider<IParsingServiceManager> parsingServiceManagerProvider, Provider<IEngVAdManager> adManagerProvider, Provider<IInternalPlaylistManager> playlistManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    return new Assets_Factory(contextProvider, authorityProvider, settingsProvider, serverSettingsProvider, registryProvider, eventRepositoryProvider, parsingServiceManagerProvider, adManagerProvider, playlistManagerProvider, clockProvider);
  }

  /**
   * Passes the values straight to the Assets constructor in the same positions, so adding or
   * reordering a dependency of Assets means changing this signature, create, the constructor and
   * get() together.
   */
  public static Assets newInstance(Context context, String authority, IInternalSettings settings, IInternalServerSettings serverSettings, IRegistryInstance registry, IEventRepository eventRepository, IParsingServiceManager parsingServiceManager, IEngVAdManager adManager, IInternalPlaylistManager playlistManager, IVirtuosoClock clock) {
    return new Assets(context, authority, settings, serverSettings, registry, eventRepository, parsingServiceManager, adManager, playlistManager, clock);
  }
}
