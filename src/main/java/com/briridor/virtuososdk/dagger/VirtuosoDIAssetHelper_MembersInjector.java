/*
 * Fills the thirteen injected fields of a VirtuosoDIAssetHelper. It holds one Provider per field,
 * and injectMembers asks each provider for a value and writes it directly into the matching field
 * through a static inject method. Because get runs on every injectMembers call, whether two
 * helpers share an object depends on each binding's scope, not on this class.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoDIAssetHelper_MembersInjector implements MembersInjector<VirtuosoDIAssetHelper> {
  /**
   * Each final provider pairs with exactly one helper field. The provider is kept rather than a
   * value, so the value is fetched when a helper is injected, not when this injector is built.
   */
  private final Provider<String> authorityProvider;

  private final Provider<Context> contextProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  private final Provider<IInternalSettings> settingsProvider;

  /**
   * Separate from settingsProvider: the engine's settings and the backplane's settings are
   * different types that go into different fields.
   */
  private final Provider<IInternalServerSettings> backplaneSettingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  private final Provider<IEventRepository> eventRepositoryProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IEngVAdManager> adManagerProvider;

  private final Provider<IConnectivityMonitor> connectivityMonitorProvider;

  private final Provider<ISyncManager> syncManagerProvider;

  private final Provider<IInternalPlaylistManager> playlistManagerProvider;

  private final Provider<IParsingServiceManager> parsingServiceManagerProvider;

  /**
   * Stores the thirteen providers in field order without checks. A null provider only shows up as
   * a NullPointerException when injectMembers calls get on it.
   */
  public VirtuosoDIAssetHelper_MembersInjector(Provider<String> authorityProvider, Provider<Context> contextProvider, Provider<IVirtuosoClock> clockProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalServerSettings> backplaneSettingsProvider, Provider<IRegistryInstance> registryInstanceProvider, Provider<IEventRepository> eventRepositoryProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IEngVAdManager> adManagerProvider, Provider<IConnectivityMonitor> connectivityMonitorProvider, Provider<ISyncManager> syncManagerProvider, Provider<IInternalPlaylistManager> playlistManagerProvider, Provider<IParsingServiceManager> parsingServiceManagerProvider) {
    this.authorityProvider = authorityProvider;
    this.contextProvider = contextProvider;
    this.clockProvider = clockProvider;
    this.settingsProvider = settingsProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.adManagerProvider = adManagerProvider;
    this.connectivityMonitorProvider = connectivityMonitorProvider;
    this.syncManagerProvider = syncManagerProvider;
    this.playlistManagerProvider = playlistManagerProvider;
    this.parsingServiceManagerProvider = parsingServiceManagerProvider;
  }

  /**
   * Static factory with the constructor's parameter order; it returns the injector typed as a
   * MembersInjector of VirtuosoDIAssetHelper.
   */
  public static MembersInjector<VirtuosoDIAssetHelper> create(Provider<String> authorityProvider, Provider<Context> contextProvider, Provider<IVirtuosoClock> clockProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalServerSettings> backplaneSettingsProvider, Provider<IRegistryInstance> registryInstanceProvider, Provider<IEventRepository> eventRepositoryProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IEngVAdManager> adManagerProvider, Provider<IConnectivityMonitor> connectivityMonitorProvider, Provider<ISyncManager> syncManagerProvider, Provider<IInternalPlaylistManager> playlistManagerProvider, Provider<IParsingServiceManager> parsingServiceManagerProvider) {
    return new VirtuosoDIAssetHelper_MembersInjector(authorityProvider, contextProvider, clockProvider, settingsProvider, backplaneSettingsProvider, registryInstanceProvider, eventRepositoryProvider, assetManagerProvider, adManagerProvider, connectivityMonitorProvider, syncManagerProvider, playlistManagerProvider, parsingServiceManagerProvider);
  }

  /**
   * Fields are set in a fixed order, authority first and parsing service manager last. If a
   * provider throws partway through, the fields before it are already assigned and the rest keep
   * whatever they held before.
   */
  @Override
  public void injectMembers(VirtuosoDIAssetHelper instance) {
    // Each get may build a new object or return a shared one, depending on the scope behind the
    // provider; nothing here caches results between calls.
    injectAuthority(instance, authorityProvider.get());
    injectContext(instance, contextProvider.get());
    injectClock(instance, clockProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectBackplaneSettings(instance, backplaneSettingsProvider.get());
    injectRegistryInstance(instance, registryInstanceProvider.get());
    injectEventRepository(instance, eventRepositoryProvider.get());
    injectAssetManager(instance, assetManagerProvider.get());
    injectAdManager(instance, adManagerProvider.get());
    injectConnectivityMonitor(instance, connectivityMonitorProvider.get());
    injectSyncManager(instance, syncManagerProvider.get());
    injectPlaylistManager(instance, playlistManagerProvider.get());
    injectParsingServiceManager(instance, parsingServiceManagerProvider.get());
  }

  /**
   * These static setters write the field with no null check, so a null value is stored as is.
   * Calling one again simply overwrites the earlier value.
   */
  public static void injectAuthority(VirtuosoDIAssetHelper instance, String authority) {
    instance.authority = authority;
  }

  public static void injectContext(VirtuosoDIAssetHelper instance, Context context) {
    instance.context = context;
  }

  public static void injectClock(VirtuosoDIAssetHelper instance, IVirtuosoClock clock) {
    instance.clock = clock;
  }

  public static void injectSettings(VirtuosoDIAssetHelper instance, IInternalSettings settings) {
    instance.settings = settings;
  }

  public static void injectBackplaneSettings(VirtuosoDIAssetHelper instance, IInternalServerSettings backplaneSettings) {
    instance.backplaneSettings = backplaneSettings;
  }

  public static void injectRegistryInstance(VirtuosoDIAssetHelper instance, IRegistryInstance registryInstance) {
    instance.registryInstance = registryInstance;
  }

  public static void injectEventRepository(VirtuosoDIAssetHelper instance, IEventRepository eventRepository) {
    instance.eventRepository = eventRepository;
  }

  public static void injectAssetManager(VirtuosoDIAssetHelper instance, IInternalAssetManager assetManager) {
    instance.assetManager = assetManager;
  }

  public static void injectAdManager(VirtuosoDIAssetHelper instance, IEngVAdManager adManager) {
    instance.adManager = adManager;
  }

  public static void injectConnectivityMonitor(VirtuosoDIAssetHelper instance, IConnectivityMonitor connectivityMonitor) {
    instance.connectivityMonitor = connectivityMonitor;
  }

  public static void injectSyncManager(VirtuosoDIAssetHelper instance, ISyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  public static void injectPlaylistManager(VirtuosoDIAssetHelper instance, IInternalPlaylistManager playlistManager) {
    instance.playlistManager = playlistManager;
  }

  public static void injectParsingServiceManager(VirtuosoDIAssetHelper instance, IParsingServiceManager parsingServiceManager) {
    // The last field injectMembers assigns; when it returns, every one of the thirteen fields has
    // been written.
    instance.parsingServiceManager = parsingServiceManager;
  }
}
