/*
 * Builds Settings for dependency injection: get asks each of the three providers for its value at
 * that moment and passes them, in constructor order, to newInstance. create only wraps the
 * providers, so nothing is resolved until get runs, and each get builds a new instance.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Settings_Factory implements Factory<Settings> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IRegistryInstance> registryProvider;

  public Settings_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IRegistryInstance> registryProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.registryProvider = registryProvider;
  }

  @Override
  public Settings get() {
    return newInstance(contextProvider.get(), authorityProvider.get(), registryProvider.get());
  }

  public static Settings_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IRegistryInstance> registryProvider) {
    return new Settings_Factory(contextProvider, authorityProvider, registryProvider);
  }

  public static Settings newInstance(Context context, String authority, IRegistryInstance registry) {
    return new Settings(context, authority, registry);
  }
}
