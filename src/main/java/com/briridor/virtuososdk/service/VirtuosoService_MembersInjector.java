/*
 * Fills the dependency fields of an existing VirtuosoService by implementing Dagger's
 * MembersInjector. The constructor, or the create factory, captures twelve providers, and
 * injectMembers asks each one for a value and hands it to a matching static method that assigns a
 * single field. The static methods can also be called on their own to set one field. Nothing here
 * creates the service, and each injection overwrites whatever value the field held.
 */
package com.briridor.virtuososdk.service;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.download.DownloadProgressManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.ClientStorageInfo;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Holds no state apart from its providers, so one instance can inject any number of services.
 */
public final class VirtuosoService_MembersInjector implements MembersInjector<VirtuosoService> {
  /**
   * Providers are kept unresolved, and get() is called only inside injectMembers, so each
   * injection asks again; whether it gets a shared or fresh object is up to the provider.
   */
  private final Provider<IConnectivityMonitor> connectivityMonitorProvider;

  private final Provider<IBatteryMonitor> batteryMonitorProvider;

  private final Provider<DownloadProgressManager> downloadProgressManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<ClientStorageInfo> storageInfoProvider;

  /**
   * Supplies the registry that the binder writes downloader_init_state into on pause and resume.
   */
  private final Provider<IRegistryInstance> registryProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IEventRepository> eventRepositoryProvider;

  /**
   * Its value is stored in the service's serverSettings field, which the binder reads for
   * authentication status, backplane status and whether downloads are enabled.
   */
  private final Provider<IInternalServerSettings> backplaneSettingsProvider;

  private final Provider<IParsingManager> parsingManagerProvider;

  private final Provider<IInternalPlaylistManager> playlistManagerProvider;

  /**
   * Stores the providers without calling them or checking for null, so a null provider fails with
   * a NullPointerException only when injectMembers reaches it.
   */
  public VirtuosoService_MembersInjector(
      Provider<IConnectivityMonitor> connectivityMonitorProvider,
      Provider<IBatteryMonitor> batteryMonitorProvider,
      Provider<DownloadProgressManager> downloadProgressManagerProvider,
      Provider<IVirtuosoClock> clockProvider, Provider<IInternalSettings> settingsProvider,
      Provider<ClientStorageInfo> storageInfoProvider,
      Provider<IRegistryInstance> registryProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IEventRepository> eventRepositoryProvider,
      Provider<IInternalServerSettings> backplaneSettingsProvider,
      Provider<IParsingManager> parsingManagerProvider,
      Provider<IInternalPlaylistManager> playlistManagerProvider) {
    this.connectivityMonitorProvider = connectivityMonitorProvider;
    this.batteryMonitorProvider = batteryMonitorProvider;
    this.downloadProgressManagerProvider = downloadProgressManagerProvider;
    this.clockProvider = clockProvider;
    this.settingsProvider = settingsProvider;
    this.storageInfoProvider = storageInfoProvider;
    this.registryProvider = registryProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.parsingManagerProvider = parsingManagerProvider;
    this.playlistManagerProvider = playlistManagerProvider;
  }

  /**
   * Returns the same injector the constructor builds, typed as the MembersInjector interface, with
   * the twelve providers passed straight through in the same order.
   */
  public static MembersInjector<VirtuosoService> create(
      Provider<IConnectivityMonitor> connectivityMonitorProvider,
      Provider<IBatteryMonitor> batteryMonitorProvider,
      Provider<DownloadProgressManager> downloadProgressManagerProvider,
      Provider<IVirtuosoClock> clockProvider, Provider<IInternalSettings> settingsProvider,
      Provider<ClientStorageInfo> storageInfoProvider,
      Provider<IRegistryInstance> registryProvider,
      Provider<IInternalAssetManager> assetManagerProvider,
      Provider<IEventRepository> eventRepositoryProvider,
      Provider<IInternalServerSettings> backplaneSettingsProvider,
      Provider<IParsingManager> parsingManagerProvider,
      Provider<IInternalPlaylistManager> playlistManagerProvider) {
    return new VirtuosoService_MembersInjector(connectivityMonitorProvider, batteryMonitorProvider, downloadProgressManagerProvider, clockProvider, settingsProvider, storageInfoProvider, registryProvider, assetManagerProvider, eventRepositoryProvider, backplaneSettingsProvider, parsingManagerProvider, playlistManagerProvider);
  }

  @Override
  public void injectMembers(VirtuosoService instance) {
    // Fields are set in this fixed order with one provider call each; if a provider throws, the
    // fields before it stay set and the later ones keep their old values.
    injectMConnectivityMonitor(instance, connectivityMonitorProvider.get());
    injectMBatteryMonitor(instance, batteryMonitorProvider.get());
    injectMDownloadProgressManager(instance, downloadProgressManagerProvider.get());
    injectMClock(instance, clockProvider.get());
    injectMSettings(instance, settingsProvider.get());
    injectMStorageInfo(instance, storageInfoProvider.get());
    injectMRegistry(instance, registryProvider.get());
    injectMAssetManager(instance, assetManagerProvider.get());
    injectMEventRepository(instance, eventRepositoryProvider.get());
    injectMBackplaneSettings(instance, backplaneSettingsProvider.get());
    injectMParsingManager(instance, parsingManagerProvider.get());
    injectMPlaylistManager(instance, playlistManagerProvider.get());
  }

  /**
   * Assigns the field directly, which the language allows only if VirtuosoService's fields are not
   * private; there is no null check, so passing null clears the field.
   */
  public static void injectMConnectivityMonitor(VirtuosoService instance,
      IConnectivityMonitor mConnectivityMonitor) {
    instance.connectivityMonitor = mConnectivityMonitor;
  }

  public static void injectMBatteryMonitor(VirtuosoService instance,
      IBatteryMonitor mBatteryMonitor) {
    instance.batteryMonitor = mBatteryMonitor;
  }

  public static void injectMDownloadProgressManager(VirtuosoService instance,
      DownloadProgressManager mDownloadProgressManager) {
    instance.downloadProgressManager = mDownloadProgressManager;
  }

  public static void injectMClock(VirtuosoService instance, IVirtuosoClock mClock) {
    instance.clock = mClock;
  }

  public static void injectMSettings(VirtuosoService instance, IInternalSettings mSettings) {
    instance.settings = mSettings;
  }

  public static void injectMStorageInfo(VirtuosoService instance, ClientStorageInfo mStorageInfo) {
    instance.storageInfo = mStorageInfo;
  }

  public static void injectMRegistry(VirtuosoService instance, IRegistryInstance mRegistry) {
    instance.registry = mRegistry;
  }

  public static void injectMAssetManager(VirtuosoService instance,
      IInternalAssetManager mAssetManager) {
    instance.assetManager = mAssetManager;
  }

  public static void injectMEventRepository(VirtuosoService instance,
      IEventRepository mEventRepository) {
    instance.eventRepository = mEventRepository;
  }

  public static void injectMBackplaneSettings(VirtuosoService instance,
      IInternalServerSettings mBackplaneSettings) {
    // Writes serverSettings, the field that the binder's resumeDownloads and state() read.
    instance.serverSettings = mBackplaneSettings;
  }

  public static void injectMParsingManager(VirtuosoService instance,
      IParsingManager mParsingManager) {
    instance.parsingManager = mParsingManager;
  }

  public static void injectMPlaylistManager(VirtuosoService instance,
      IInternalPlaylistManager mPlaylistManager) {
    // The last step of injectMembers; if no provider threw, all twelve fields have now been
    // assigned.
    instance.playlistManager = mPlaylistManager;
  }
}
