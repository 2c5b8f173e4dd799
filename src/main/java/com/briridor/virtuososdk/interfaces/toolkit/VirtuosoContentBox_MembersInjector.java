/*
 * Fills the ten injected fields of an already constructed VirtuosoContentBox from providers.
 * injectMembers pulls one value from each provider and hands it to the matching static inject
 * method, which assigns the field directly, so those fields must stay visible to this package. The
 * static setters can also be called one at a time, for example to set a single field in a test,
 * and each overwrites whatever the field held.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.utility.ClientStorageInfo;

import dagger.MembersInjector;

import javax.inject.Provider;
import javax.inject.Named;

public final class VirtuosoContentBox_MembersInjector implements MembersInjector<VirtuosoContentBox> {
  /**
   * This is the only provider typed as a plain String, so the compiler cannot tell it apart from
   * any other String provider; the AppAuthority qualifier on injectICurrentAuthority names the
   * binding it stands for.
   */
  private final Provider<String> iCurrentAuthorityProvider;

  private final Provider<IRegistryInstance> iRegistryProvider;

  private final Provider<Server> iBackplaneProvider;

  private final Provider<IVirtuosoClock> iClockProvider;

  private final Provider<IInternalSettings> iSettingsProvider;

  private final Provider<ClientStorageInfo> iClientStorageInfoProvider;

  private final Provider<IInternalAssetManager> mAssetManagerProvider;

  private final Provider<IConnectivityMonitor> mConnectivityMonitorProvider;

  private final Provider<IBatteryMonitor> iBatteryMonitorProvider;

  private final Provider<IEventRepository> iEventRepositoryProvider;

  /**
   * Keeps the providers unresolved; nothing is fetched until injectMembers runs.
   */
  public VirtuosoContentBox_MembersInjector(Provider<String> iCurrentAuthorityProvider, Provider<IRegistryInstance> iRegistryProvider, Provider<Server> iBackplaneProvider, Provider<IVirtuosoClock> iClockProvider, Provider<IInternalSettings> iSettingsProvider, Provider<ClientStorageInfo> iClientStorageInfoProvider, Provider<IInternalAssetManager> mAssetManagerProvider, Provider<IConnectivityMonitor> mConnectivityMonitorProvider, Provider<IBatteryMonitor> iBatteryMonitorProvider, Provider<IEventRepository> iEventRepositoryProvider) {
    this.iCurrentAuthorityProvider = iCurrentAuthorityProvider;
    this.iRegistryProvider = iRegistryProvider;
    this.iBackplaneProvider = iBackplaneProvider;
    this.iClockProvider = iClockProvider;
    this.iSettingsProvider = iSettingsProvider;
    this.iClientStorageInfoProvider = iClientStorageInfoProvider;
    this.mAssetManagerProvider = mAssetManagerProvider;
    this.mConnectivityMonitorProvider = mConnectivityMonitorProvider;
    this.iBatteryMonitorProvider = iBatteryMonitorProvider;
    this.iEventRepositoryProvider = iEventRepositoryProvider;
  }

  /**
   * Returned typed as MembersInjector, so callers see only injectMembers; the providers are still
   * not called here.
   */
  public static MembersInjector<VirtuosoContentBox> create(Provider<String> iCurrentAuthorityProvider, Provider<IRegistryInstance> iRegistryProvider, Provider<Server> iBackplaneProvider, Provider<IVirtuosoClock> iClockProvider, Provider<IInternalSettings> iSettingsProvider, Provider<ClientStorageInfo> iClientStorageInfoProvider, Provider<IInternalAssetManager> mAssetManagerProvider, Provider<IConnectivityMonitor> mConnectivityMonitorProvider, Provider<IBatteryMonitor> iBatteryMonitorProvider, Provider<IEventRepository> iEventRepositoryProvider) {
    return new VirtuosoContentBox_MembersInjector(iCurrentAuthorityProvider, iRegistryProvider, iBackplaneProvider, iClockProvider, iSettingsProvider, iClientStorageInfoProvider, mAssetManagerProvider, mConnectivityMonitorProvider, iBatteryMonitorProvider, iEventRepositoryProvider);
  }

  @Override
  public void injectMembers(VirtuosoContentBox instance) {
    // Assigns fields in a fixed order, authority first and event repository last, calling each
    // provider at that moment; if a provider throws, the fields before it are already set and the
    // rest keep their old values.
    injectICurrentAuthority(instance, iCurrentAuthorityProvider.get());
    injectIRegistry(instance, iRegistryProvider.get());
    injectIBackplane(instance, iBackplaneProvider.get());
    injectIClock(instance, iClockProvider.get());
    injectISettings(instance, iSettingsProvider.get());
    injectIClientStorageInfo(instance, iClientStorageInfoProvider.get());
    injectMAssetManager(instance, mAssetManagerProvider.get());
    injectMConnectivityMonitor(instance, mConnectivityMonitorProvider.get());
    injectIBatteryMonitor(instance, iBatteryMonitorProvider.get());
    injectIEventRepository(instance, iEventRepositoryProvider.get());
  }

  /**
   * Assigns the value as given; a null from the provider is stored as null.
   */
  @Named("AppAuthority")
  public static void injectICurrentAuthority(VirtuosoContentBox instance, @Named("AppAuthority") String iCurrentAuthority) {
    instance.iCurrentAuthority = iCurrentAuthority;
  }

  public static void injectIRegistry(VirtuosoContentBox instance, IRegistryInstance iRegistry) {
    instance.iRegistry = iRegistry;
  }

  /**
   * The backplane field is typed as the concrete Server class, so its provider must hand over a
   * Server and not just an interface.
   */
  public static void injectIBackplane(VirtuosoContentBox instance, Server iBackplane) {
    instance.iBackplane = iBackplane;
  }

  public static void injectIClock(VirtuosoContentBox instance, IVirtuosoClock iClock) {
    instance.iClock = iClock;
  }

  public static void injectISettings(VirtuosoContentBox instance, IInternalSettings iSettings) {
    instance.iSettings = iSettings;
  }

  public static void injectIClientStorageInfo(VirtuosoContentBox instance, ClientStorageInfo iClientStorageInfo) {
    instance.iClientStorageInfo = iClientStorageInfo;
  }

  /**
   * The asset manager and connectivity monitor fields use an m prefix while the rest use i; each
   * setter is named after its field exactly, so renaming a field means renaming its setter and its
   * call in injectMembers.
   */
  public static void injectMAssetManager(VirtuosoContentBox instance, IInternalAssetManager mAssetManager) {
    instance.mAssetManager = mAssetManager;
  }

  public static void injectMConnectivityMonitor(VirtuosoContentBox instance, IConnectivityMonitor mConnectivityMonitor) {
    instance.mConnectivityMonitor = mConnectivityMonitor;
  }

  public static void injectIBatteryMonitor(VirtuosoContentBox instance, IBatteryMonitor iBatteryMonitor) {
    instance.iBatteryMonitor = iBatteryMonitor;
  }

  public static void injectIEventRepository(VirtuosoContentBox instance, IEventRepository iEventRepository) {
    instance.iEventRepository = iEventRepository;
  }
}
