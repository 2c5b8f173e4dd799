/*
 * Supplies ServerSettingsImpl objects through Dagger's Factory interface. create keeps one
 * provider for the application context and one for the authority string. Each get reads both
 * providers and passes the values to newInstance, which calls the constructor, so every get
 * returns a new instance.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServerSettingsImpl_Factory implements Factory<ServerSettingsImpl> {
  private final Provider<Context> appContextProvider;

  private final Provider<String> authorityProvider;

  public ServerSettingsImpl_Factory(Provider<Context> appContextProvider, Provider<String> authorityProvider) {
    this.appContextProvider = appContextProvider;
    this.authorityProvider = authorityProvider;
  }

  @Override
  public ServerSettingsImpl get() {
    // Both providers are read on each call, not when the factory is built.
    return newInstance(appContextProvider.get(), authorityProvider.get());
  }

  public static ServerSettingsImpl_Factory create(Provider<Context> appContextProvider, Provider<String> authorityProvider) {
    return new ServerSettingsImpl_Factory(appContextProvider, authorityProvider);
  }

  public static ServerSettingsImpl newInstance(Context appContext, String authority) {
    return new ServerSettingsImpl(appContext, authority);
  }
}
