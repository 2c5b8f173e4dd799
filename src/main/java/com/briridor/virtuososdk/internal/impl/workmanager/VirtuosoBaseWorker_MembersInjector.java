/*
 * Fills the injected fields of a VirtuosoBaseWorker from nine providers. The constructor or create
 * keeps the providers; injectMembers then calls get on each in declaration order and hands the
 * value to a static setter that assigns the matching field directly. The setters can also be
 * called on their own to set a single field. Being in the worker's package lets them write its
 * protected fields.
 */
package com.briridor.virtuososdk.internal.impl.workmanager;

import android.content.Context;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.IFileManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoBaseWorker_MembersInjector implements MembersInjector<VirtuosoBaseWorker> {
  /**
   * The providers are kept rather than their values, so each injectMembers call asks them again.
   * Whether that yields the same object depends on the scope of the binding.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IInternalServerSettings> backplaneSettingsProvider;

  private final Provider<IRegistryInstance> registryInstanceProvider;

  private final Provider<IManifestParseManager> manifestParseManagerProvider;

  private final Provider<IFileManager> fileManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  /**
   * All nine providers are stored as given; none is read here.
   */
  public VirtuosoBaseWorker_MembersInjector(Provider<Context> appContextProvider, Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IInternalServerSettings> backplaneSettingsProvider, Provider<IRegistryInstance> registryInstanceProvider, Provider<IManifestParseManager> manifestParseManagerProvider, Provider<IFileManager> fileManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    this.appContextProvider = appContextProvider;
    this.authorityProvider = authorityProvider;
    this.settingsProvider = settingsProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.backplaneSettingsProvider = backplaneSettingsProvider;
    this.registryInstanceProvider = registryInstanceProvider;
    this.manifestParseManagerProvider = manifestParseManagerProvider;
    this.fileManagerProvider = fileManagerProvider;
    this.clockProvider = clockProvider;
  }

  /**
   * Equivalent to the constructor, but typed as the MembersInjector interface.
   */
  public static MembersInjector<VirtuosoBaseWorker> create(Provider<Context> appContextProvider, Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IInternalServerSettings> backplaneSettingsProvider, Provider<IRegistryInstance> registryInstanceProvider, Provider<IManifestParseManager> manifestParseManagerProvider, Provider<IFileManager> fileManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    return new VirtuosoBaseWorker_MembersInjector(appContextProvider, authorityProvider, settingsProvider, assetManagerProvider, backplaneSettingsProvider, registryInstanceProvider, manifestParseManagerProvider, fileManagerProvider, clockProvider);
  }

  @Override
  public void injectMembers(VirtuosoBaseWorker instance) {
    // The order follows the field declarations. If a get throws, the fields set before it stay set
    // and the later ones keep their old values.
    injectAppContext(instance, appContextProvider.get());
    injectAuthority(instance, authorityProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectAssetManager(instance, assetManagerProvider.get());
    injectBackplaneSettings(instance, backplaneSettingsProvider.get());
    injectRegistryInstance(instance, registryInstanceProvider.get());
    injectManifestParseManager(instance, manifestParseManagerProvider.get());
    injectFileManager(instance, fileManagerProvider.get());
    injectClock(instance, clockProvider.get());
  }

  public static void injectAppContext(VirtuosoBaseWorker instance, Context appContext) {
    // A plain assignment with no null check, so a null from a provider leaves the field null.
    instance.appContext = appContext;
  }

  public static void injectAuthority(VirtuosoBaseWorker instance, String authority) {
    // Whatever String the unqualified binding yields, the authority field takes it as is.
    instance.authority = authority;
  }

  public static void injectSettings(VirtuosoBaseWorker instance, IInternalSettings settings) {
    instance.settings = settings;
  }

  public static void injectAssetManager(VirtuosoBaseWorker instance, IInternalAssetManager assetManager) {
    instance.assetManager = assetManager;
  }

  /**
   * Writes the IInternalServerSettings value into the field named backplaneSettings.
   */
  public static void injectBackplaneSettings(VirtuosoBaseWorker instance, IInternalServerSettings backplaneSettings) {
    instance.backplaneSettings = backplaneSettings;
  }

  public static void injectRegistryInstance(VirtuosoBaseWorker instance, IRegistryInstance registryInstance) {
    instance.registryInstance = registryInstance;
  }

  public static void injectManifestParseManager(VirtuosoBaseWorker instance, IManifestParseManager manifestParseManager) {
    // The manifest parse manager is set before the file manager and the clock, which come last in
    // the order of injectMembers.
    instance.manifestParseManager = manifestParseManager;
  }

  public static void injectFileManager(VirtuosoBaseWorker instance, IFileManager fileManager) {
    instance.fileManager = fileManager;
  }

  public static void injectClock(VirtuosoBaseWorker instance, IVirtuosoClock clock) {
    // The last setter called by injectMembers, so once it returns every field has been written.
    instance.clock = clock;
  }
}
