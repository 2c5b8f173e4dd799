/*
 * Supplies RegistryInstanceImpl instances built from a Context provider, either through a factory
 * object or through the static newInstance.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RegistryInstanceImpl_Factory implements Factory<RegistryInstanceImpl> {
  private final Provider<Context> contextProvider;

  public RegistryInstanceImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Asks the provider for a Context on every call and builds a new registry from it; nothing is
   * cached here.
   */
  @Override
  public RegistryInstanceImpl get() {
    return newInstance(contextProvider.get());
  }

  public static RegistryInstanceImpl_Factory create(Provider<Context> contextProvider) {
    return new RegistryInstanceImpl_Factory(contextProvider);
  }

  public static RegistryInstanceImpl newInstance(Context context) {
    return new RegistryInstanceImpl(context);
  }
}
