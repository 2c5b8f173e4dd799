/*
 * Builds ParsingManager instances for Dagger from three providers: a context, an authority string
 * and an IManifestParseManager. create() and the constructor only store the providers, so nothing
 * is resolved until get() runs. get() asks each provider for a value and passes the values to
 * newInstance in the constructor's parameter order.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ParsingManager_Factory implements Factory<ParsingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IManifestParseManager> manifestParseManagerProvider;

  public ParsingManager_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IManifestParseManager> manifestParseManagerProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.manifestParseManagerProvider = manifestParseManagerProvider;
  }

  @Override
  public ParsingManager get() {
    // Each call builds a new ParsingManager, because newInstance calls the constructor directly;
    // this factory keeps no instance between calls.
    return newInstance(contextProvider.get(), authorityProvider.get(), manifestParseManagerProvider.get());
  }

  public static ParsingManager_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IManifestParseManager> manifestParseManagerProvider) {
    return new ParsingManager_Factory(contextProvider, authorityProvider, manifestParseManagerProvider);
  }

  public static ParsingManager newInstance(Context context, String authority, IManifestParseManager manifestParseManager) {
    return new ParsingManager(context, authority, manifestParseManager);
  }
}
