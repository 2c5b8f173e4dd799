/*
 * Dagger factory for ManifestParseManager, holding six providers: application context, authority
 * string, internal settings, internal asset manager, IEngVAdParserManager and event repository.
 * create() and the constructor only store them, so nothing is resolved until get(). Each get()
 * asks every provider for a value and passes the values to newInstance in the constructor's
 * parameter order.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ManifestParseManager_Factory implements Factory<ManifestParseManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IInternalSettings> settingsProvider;

  private final Provider<IInternalAssetManager> assetManagerProvider;

  private final Provider<IEngVAdParserManager> adsParserManagerProvider;

  private final Provider<IEventRepository> eventRepositoryProvider;

  /**
   * Providers are kept unresolved, so building the factory does not create the asset manager,
   * repository or any other dependency.
   */
  public ManifestParseManager_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IEngVAdParserManager> adsParserManagerProvider, Provider<IEventRepository> eventRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.settingsProvider = settingsProvider;
    this.assetManagerProvider = assetManagerProvider;
    this.adsParserManagerProvider = adsParserManagerProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
  }

  @Override
  public ManifestParseManager get() {
    // Builds a new ManifestParseManager on each call, since newInstance always calls the
    // constructor; this class does nothing to keep a single instance for the @Singleton scope.
    return newInstance(contextProvider.get(), authorityProvider.get(), settingsProvider.get(), assetManagerProvider.get(), adsParserManagerProvider.get(), eventRepositoryProvider.get());
  }

  public static ManifestParseManager_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IInternalSettings> settingsProvider, Provider<IInternalAssetManager> assetManagerProvider, Provider<IEngVAdParserManager> adsParserManagerProvider, Provider<IEventRepository> eventRepositoryProvider) {
    return new ManifestParseManager_Factory(contextProvider, authorityProvider, settingsProvider, assetManagerProvider, adsParserManagerProvider, eventRepositoryProvider);
  }

  /**
   * Lets callers that already hold the six values build the manager without providers; the
   * arguments go straight to the constructor in the same order.
   */
  public static ManifestParseManager newInstance(Context context, String authority, IInternalSettings settings, IInternalAssetManager assetManager, IEngVAdParserManager adsParserManager, IEventRepository eventRepository) {
    return new ManifestParseManager(context, authority, settings, assetManager, adsParserManager, eventRepository);
  }
}
