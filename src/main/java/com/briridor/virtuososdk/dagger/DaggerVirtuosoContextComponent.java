/*
 * Builds the SDK's object graph from a required ContextModule and optional clock and events
 * modules, then fills the fields of SDK objects on request. build() creates the component, and its
 * constructor runs initialize() once to set up every provider field; each inject method then reads
 * those providers. Most bindings are wrapped in DoubleCheck, so the first get() creates the object
 * and later calls return that same instance for the life of the component. Assets, Server,
 * ClientStorageInfo, DownloadProgressManager and the HTTP request handler are built fresh on every
 * helper call, so separate injections, and often separate fields of one target, receive distinct
 * objects.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.autodownload.VirtuosoPlaylistManager_Factory;
import com.briridor.virtuososdk.database.impl.provider.Settings_Factory;
import com.briridor.virtuososdk.download.DownloadProgressManager;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.Assets_Factory;
import com.briridor.virtuososdk.interfaces.toolkit.Server;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoAdManager_Factory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox_MembersInjector;
import com.briridor.virtuososdk.internal.impl.InternalAdsParserManager_Factory;
import com.briridor.virtuososdk.internal.impl.ParsingServiceManager_Factory;
import com.briridor.virtuososdk.internal.impl.RegistryInstanceImpl_Factory;
import com.briridor.virtuososdk.internal.impl.ServerSettingsImpl_Factory;
import com.briridor.virtuososdk.internal.impl.SyncManager_Factory;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker_MembersInjector;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IFileManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISyncManager;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.manager.FileManager_Factory;
import com.briridor.virtuososdk.manager.ParsingManager_Factory;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;
import com.briridor.virtuososdk.manifestparsing.ManifestParseManager_Factory;
import com.briridor.virtuososdk.monitor.BatteryMonitor_Factory;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor_Factory;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.service.ClientHTTPServiceRequestHandlerImpl_Factory;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService_MembersInjector;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService_MembersInjector;
import com.briridor.virtuososdk.utility.ClientStorageInfo;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DaggerVirtuosoContextComponent {
  /**
   * Entry point; the returned Builder must receive a ContextModule before build() is called.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects module instances. Each setter rejects null through checkNotNull, so the only way to
   * leave a module out is never to call its setter.
   */
  public static final class Builder {
    private ContextModule contextModule;

    private EventsModule eventsModule;

    private ClockModule clockModule;

    private Builder() {
    }

    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public Builder eventsModule(EventsModule eventsModule) {
      this.eventsModule = Preconditions.checkNotNull(eventsModule);
      return this;
    }

    public Builder clockModule(ClockModule clockModule) {
      this.clockModule = Preconditions.checkNotNull(clockModule);
      return this;
    }

    public VirtuosoContextComponent build() {
      // ContextModule has no default because it alone carries the Context; if it was never set,
      // checkBuilderRequirement throws IllegalStateException here.
      Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      // The clock and events modules are optional and fall back to instances made with their
      // no-argument constructors, so callers set them only to substitute a different module.
      if (clockModule == null) {
        this.clockModule = new ClockModule();
      }
      if (eventsModule == null) {
        this.eventsModule = new EventsModule();
      }
      return new VirtuosoContextComponentImpl(contextModule, clockModule, eventsModule);
    }
  }

  private static final class VirtuosoContextComponentImpl implements VirtuosoContextComponent {
    private final VirtuosoContextComponentImpl virtuosoContextComponentImpl = this;

    /**
     * The provider fields are raw types, so every use below casts the get() result to the
     * interface its consumer expects.
     */
    private Provider getAppAuthorityProvider;

    private Provider getAppContextProvider;

    private Provider registryInstanceImplProvider;

    private Provider serverSettingsImplProvider;

    private Provider providesVirtuosoClockProvider;

    private Provider settingsProvider;

    private Provider providesIEventRepositoryProvider;

    private Provider parsingServiceManagerProvider;

    private Provider virtuosoAdManagerProvider;

    private Provider virtuosoPlaylistManagerProvider;

    private Provider connectivityMonitorProvider;

    private Provider batteryMonitorProvider;

    private Provider assetsProvider;

    private Provider internalAdsParserManagerProvider;

    private Provider manifestParseManagerProvider;

    private Provider parsingManagerProvider;

    private Provider fileManagerProvider;

    private Provider syncManagerProvider;

    /**
     * Only the providers are set up here; no dependency object is created until an inject method
     * calls get().
     */
    private VirtuosoContextComponentImpl(ContextModule contextModuleParam,
        ClockModule clockModuleParam, EventsModule eventsModuleParam) {
      initialize(contextModuleParam, clockModuleParam, eventsModuleParam);

    }

    /**
     * Not cached: each call builds a new Assets from the shared singletons, so a caller that uses
     * this more than once in one injection hands out different Assets objects.
     */
    private Assets assets() {
      return new Assets((Context) getAppContextProvider.get(), (String) getAppAuthorityProvider.get(), (IInternalSettings) settingsProvider.get(), (IInternalServerSettings) serverSettingsImplProvider.get(), (IRegistryInstance) registryInstanceImplProvider.get(), (IEventRepository) providesIEventRepositoryProvider.get(), (IParsingServiceManager) parsingServiceManagerProvider.get(), (IEngVAdManager) virtuosoAdManagerProvider.get(), (IInternalPlaylistManager) virtuosoPlaylistManagerProvider.get(), (IVirtuosoClock) providesVirtuosoClockProvider.get());
    }

    /**
     * Returns a fresh handler on each call, built with its own new Assets; its static type is
     * Object and it is passed straight to the injector.
     */
    private Object clientHTTPServiceRequestHandlerImpl() {
      return ClientHTTPServiceRequestHandlerImpl_Factory.newInstance(assets(), (Context) getAppContextProvider.get(), (IVirtuosoClock) providesVirtuosoClockProvider.get(), (IInternalSettings) settingsProvider.get(), (IRegistryInstance) registryInstanceImplProvider.get(), (IEventRepository) providesIEventRepositoryProvider.get(), (IEngVAdManager) virtuosoAdManagerProvider.get(), (IInternalPlaylistManager) virtuosoPlaylistManagerProvider.get());
    }

    /**
     * New ClientStorageInfo on each call, holding yet another Assets instance from assets().
     */
    private ClientStorageInfo clientStorageInfo() {
      return new ClientStorageInfo((String) getAppAuthorityProvider.get(), (Context) getAppContextProvider.get(), (IRegistryInstance) registryInstanceImplProvider.get(), (IInternalSettings) settingsProvider.get(), assets());
    }

    /**
     * New on each call. Together with assets(), this means a VirtuosoService ends up with three
     * Assets objects: one inside this manager, one in its storage info and one injected directly.
     */
    private DownloadProgressManager downloadProgressManager() {
      return new DownloadProgressManager((Context) getAppContextProvider.get(), (String) getAppAuthorityProvider.get(), (IInternalServerSettings) serverSettingsImplProvider.get(), (IRegistryInstance) registryInstanceImplProvider.get(), (IEventRepository) providesIEventRepositoryProvider.get(), (IVirtuosoClock) providesVirtuosoClockProvider.get(), assets(), (IInternalPlaylistManager) virtuosoPlaylistManagerProvider.get());
    }

    /**
     * Built per call from the context, the authority and the cached server settings; not cached.
     */
    private Server server() {
      return new Server((Context) getAppContextProvider.get(), (String) getAppAuthorityProvider.get(), (IInternalServerSettings) serverSettingsImplProvider.get());
    }

    /**
     * Each public inject overload delegates to the matching private injector, which sets fields on
     * an object that has already been constructed; the overload is chosen by the argument's static
     * type.
     */
    @Override
    public void inject(VirtuosoContentBox contentBox) {
      injectVirtuosoContentBox(contentBox);
    }

    @Override
    public void inject(VirtuosoService service) {
      injectVirtuosoService(service);
    }

    @Override
    public void inject(VirtuosoClientHTTPService service) {
      injectVirtuosoClientHTTPService(service);
    }

    @Override
    public void inject(VirtuosoBaseWorker worker) {
      injectVirtuosoBaseWorker(worker);
    }

    @Override
    public void inject(VirtuosoDIAssetHelper helper) {
      injectVirtuosoDIAssetHelper(helper);
    }

    @Override
    public void inject(VirtuosoDIClockHelper helper) {
      injectVirtuosoDIClockHelper(helper);
    }

    /**
     * Order matters: each create call captures the current value of the provider fields it is
     * given, so a provider must be assigned before any line that passes it on. For example, moving
     * the registryInstanceImplProvider line below settingsProvider would hand Settings_Factory a
     * null provider.
     */
    private void initialize(final ContextModule contextModuleParam,
        final ClockModule clockModuleParam, final EventsModule eventsModuleParam) {
      // DoubleCheck memoizes the first get() result using double-checked locking, which makes each
      // wrapped binding a single instance per component that can be requested from several
      // threads.
      this.getAppAuthorityProvider = DoubleCheck.provider(ContextModule_GetAppAuthorityFactory.create(contextModuleParam));
      // Because of DoubleCheck, the Context and the authority are each obtained once per
      // component, even though ContextModule also caches the authority itself.
      this.getAppContextProvider = DoubleCheck.provider(ContextModule_GetAppContextFactory.create(contextModuleParam));
      this.registryInstanceImplProvider = DoubleCheck.provider(RegistryInstanceImpl_Factory.create(getAppContextProvider));
      this.serverSettingsImplProvider = DoubleCheck.provider(ServerSettingsImpl_Factory.create(getAppContextProvider, getAppAuthorityProvider));
      // The clock comes from the supplied or default ClockModule and becomes the one clock shared
      // by every consumer below.
      this.providesVirtuosoClockProvider = DoubleCheck.provider(ClockModule_ProvidesVirtuosoClockFactory.create(clockModuleParam, getAppContextProvider));
      this.settingsProvider = DoubleCheck.provider(Settings_Factory.create(getAppContextProvider, getAppAuthorityProvider, registryInstanceImplProvider));
      // The event repository comes from the supplied or default EventsModule and is cached, so
      // every consumer receives the same repository object.
      this.providesIEventRepositoryProvider = DoubleCheck.provider(EventsModule_ProvidesIEventRepositoryFactory.create(eventsModuleParam, getAppContextProvider));
      this.parsingServiceManagerProvider = DoubleCheck.provider(ParsingServiceManager_Factory.create(getAppContextProvider));
      this.virtuosoAdManagerProvider = DoubleCheck.provider(VirtuosoAdManager_Factory.create(getAppContextProvider, getAppAuthorityProvider));
      // The playlist manager is given the cached parsing-service and clock providers, so it shares
      // those instances with Assets and the other consumers.
      this.virtuosoPlaylistManagerProvider = DoubleCheck.provider(VirtuosoPlaylistManager_Factory.create(getAppContextProvider, getAppAuthorityProvider, parsingServiceManagerProvider, providesVirtuosoClockProvider));
      this.connectivityMonitorProvider = DoubleCheck.provider(ConnectivityMonitor_Factory.create(getAppContextProvider));
      this.batteryMonitorProvider = DoubleCheck.provider(BatteryMonitor_Factory.create(getAppContextProvider));
      // Not wrapped in DoubleCheck, so every get() made by the ManifestParseManager or SyncManager
      // factories constructs another Assets. Those two managers are themselves cached, so each
      // keeps the single Assets it received when it was first built.
      this.assetsProvider = Assets_Factory.create(getAppContextProvider, getAppAuthorityProvider, settingsProvider, serverSettingsImplProvider, registryInstanceImplProvider, providesIEventRepositoryProvider, parsingServiceManagerProvider, virtuosoAdManagerProvider, virtuosoPlaylistManagerProvider, providesVirtuosoClockProvider);
      this.internalAdsParserManagerProvider = DoubleCheck.provider(InternalAdsParserManager_Factory.create(getAppContextProvider));
      this.manifestParseManagerProvider = DoubleCheck.provider(ManifestParseManager_Factory.create(getAppContextProvider, getAppAuthorityProvider, settingsProvider, assetsProvider, internalAdsParserManagerProvider, providesIEventRepositoryProvider));
      this.parsingManagerProvider = DoubleCheck.provider(ParsingManager_Factory.create(getAppContextProvider, getAppAuthorityProvider, manifestParseManagerProvider));
      // FileManager depends only on the context, the authority and the event repository, and it is
      // cached like the others.
      this.fileManagerProvider = DoubleCheck.provider(FileManager_Factory.create(getAppContextProvider, getAppAuthorityProvider, providesIEventRepositoryProvider));
      this.syncManagerProvider = DoubleCheck.provider(SyncManager_Factory.create(getAppContextProvider, getAppAuthorityProvider, serverSettingsImplProvider, registryInstanceImplProvider, providesIEventRepositoryProvider, assetsProvider, providesVirtuosoClockProvider));
    }

    /**
     * Fills all ten fields of a VirtuosoContentBox. server(), clientStorageInfo() and assets()
     * each construct new objects here, so the storage info's Assets and the injected asset manager
     * are two different instances.
     */
    private VirtuosoContentBox injectVirtuosoContentBox(VirtuosoContentBox instance) {
      VirtuosoContentBox_MembersInjector.injectICurrentAuthority(instance, (String) getAppAuthorityProvider.get());
      VirtuosoContentBox_MembersInjector.injectIRegistry(instance, (IRegistryInstance) registryInstanceImplProvider.get());
      VirtuosoContentBox_MembersInjector.injectIBackplane(instance, server());
      VirtuosoContentBox_MembersInjector.injectIClock(instance, (IVirtuosoClock) providesVirtuosoClockProvider.get());
      VirtuosoContentBox_MembersInjector.injectISettings(instance, (IInternalSettings) settingsProvider.get());
      VirtuosoContentBox_MembersInjector.injectIClientStorageInfo(instance, clientStorageInfo());
      VirtuosoContentBox_MembersInjector.injectMAssetManager(instance, assets());
      VirtuosoContentBox_MembersInjector.injectMConnectivityMonitor(instance, (IConnectivityMonitor) connectivityMonitorProvider.get());
      VirtuosoContentBox_MembersInjector.injectIBatteryMonitor(instance, (IBatteryMonitor) batteryMonitorProvider.get());
      VirtuosoContentBox_MembersInjector.injectIEventRepository(instance, (IEventRepository) providesIEventRepositoryProvider.get());
      return instance;
    }

    /**
     * Fills twelve fields. The cached singletons are shared with every other injected object,
     * while the DownloadProgressManager, the ClientStorageInfo and the asset manager are new for
     * this service.
     */
    private VirtuosoService injectVirtuosoService(VirtuosoService instance) {
      VirtuosoService_MembersInjector.injectMConnectivityMonitor(instance, (IConnectivityMonitor) connectivityMonitorProvider.get());
      VirtuosoService_MembersInjector.injectMBatteryMonitor(instance, (IBatteryMonitor) batteryMonitorProvider.get());
      VirtuosoService_MembersInjector.injectMDownloadProgressManager(instance, downloadProgressManager());
      VirtuosoService_MembersInjector.injectMClock(instance, (IVirtuosoClock) providesVirtuosoClockProvider.get());
      VirtuosoService_MembersInjector.injectMSettings(instance, (IInternalSettings) settingsProvider.get());
      VirtuosoService_MembersInjector.injectMStorageInfo(instance, clientStorageInfo());
      VirtuosoService_MembersInjector.injectMRegistry(instance, (IRegistryInstance) registryInstanceImplProvider.get());
      VirtuosoService_MembersInjector.injectMAssetManager(instance, assets());
      VirtuosoService_MembersInjector.injectMEventRepository(instance, (IEventRepository) providesIEventRepositoryProvider.get());
      VirtuosoService_MembersInjector.injectMBackplaneSettings(instance, (IInternalServerSettings) serverSettingsImplProvider.get());
      VirtuosoService_MembersInjector.injectMParsingManager(instance, (IParsingManager) parsingManagerProvider.get());
      VirtuosoService_MembersInjector.injectMPlaylistManager(instance, (IInternalPlaylistManager) virtuosoPlaylistManagerProvider.get());
      return instance;
    }

    /**
     * The two request-handler fields receive separately constructed handler objects, each with its
     * own Assets, because clientHTTPServiceRequestHandlerImpl() is called twice.
     */
    private VirtuosoClientHTTPService injectVirtuosoClientHTTPService(VirtuosoClientHTTPService instance) {
      VirtuosoClientHTTPService_MembersInjector.injectMContext(instance, (Context) getAppContextProvider.get());
      VirtuosoClientHTTPService_MembersInjector.injectIServiceRequestHandler(instance, clientHTTPServiceRequestHandlerImpl());
      VirtuosoClientHTTPService_MembersInjector.injectIServicePublicRequestHandler(instance, clientHTTPServiceRequestHandlerImpl());
      return instance;
    }

    /**
     * Workers receive the cached manifest parser and file manager, plus a fresh Assets on each
     * injection.
     */
    private VirtuosoBaseWorker injectVirtuosoBaseWorker(VirtuosoBaseWorker instance) {
      VirtuosoBaseWorker_MembersInjector.injectAppContext(instance, (Context) getAppContextProvider.get());
      VirtuosoBaseWorker_MembersInjector.injectAuthority(instance, (String) getAppAuthorityProvider.get());
      VirtuosoBaseWorker_MembersInjector.injectSettings(instance, (IInternalSettings) settingsProvider.get());
      VirtuosoBaseWorker_MembersInjector.injectAssetManager(instance, assets());
      VirtuosoBaseWorker_MembersInjector.injectBackplaneSettings(instance, (IInternalServerSettings) serverSettingsImplProvider.get());
      VirtuosoBaseWorker_MembersInjector.injectRegistryInstance(instance, (IRegistryInstance) registryInstanceImplProvider.get());
      VirtuosoBaseWorker_MembersInjector.injectManifestParseManager(instance, (IManifestParseManager) manifestParseManagerProvider.get());
      VirtuosoBaseWorker_MembersInjector.injectFileManager(instance, (IFileManager) fileManagerProvider.get());
      VirtuosoBaseWorker_MembersInjector.injectClock(instance, (IVirtuosoClock) providesVirtuosoClockProvider.get());
      return instance;
    }

    /**
     * Supplies every field of VirtuosoDIAssetHelper. Only the asset manager is new on each
     * injection, so the playlist and sync managers a helper sees are the same objects every other
     * helper sees.
     */
    private VirtuosoDIAssetHelper injectVirtuosoDIAssetHelper(VirtuosoDIAssetHelper instance) {
      VirtuosoDIAssetHelper_MembersInjector.injectAuthority(instance, (String) getAppAuthorityProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectContext(instance, (Context) getAppContextProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectClock(instance, (IVirtuosoClock) providesVirtuosoClockProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectSettings(instance, (IInternalSettings) settingsProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectBackplaneSettings(instance, (IInternalServerSettings) serverSettingsImplProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectRegistryInstance(instance, (IRegistryInstance) registryInstanceImplProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectEventRepository(instance, (IEventRepository) providesIEventRepositoryProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectAssetManager(instance, assets());
      VirtuosoDIAssetHelper_MembersInjector.injectAdManager(instance, (IEngVAdManager) virtuosoAdManagerProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectConnectivityMonitor(instance, (IConnectivityMonitor) connectivityMonitorProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectSyncManager(instance, (ISyncManager) syncManagerProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectPlaylistManager(instance, (IInternalPlaylistManager) virtuosoPlaylistManagerProvider.get());
      VirtuosoDIAssetHelper_MembersInjector.injectParsingServiceManager(instance, (IParsingServiceManager) parsingServiceManagerProvider.get());
      return instance;
    }

    /**
     * Only the shared clock is injected, which gives the clock helper the same IVirtuosoClock
     * instance as every other target of this component.
     */
    private VirtuosoDIClockHelper injectVirtuosoDIClockHelper(VirtuosoDIClockHelper instance) {
      VirtuosoDIClockHelper_MembersInjector.injectClock(instance, (IVirtuosoClock) providesVirtuosoClockProvider.get());
      return instance;
    }
  }
}
