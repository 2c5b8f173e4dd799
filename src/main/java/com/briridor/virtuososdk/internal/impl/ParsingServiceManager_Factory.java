/*
 * Supplies ParsingServiceManager instances built from a Context provider, either through a factory
 * object or through the static newInstance.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ParsingServiceManager_Factory implements Factory<ParsingServiceManager> {
  private final Provider<Context> contextProvider;

  public ParsingServiceManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Asks the provider for a Context on every call and builds a new manager from it; nothing is
   * cached here.
   */
  @Override
  public ParsingServiceManager get() {
    return newInstance(contextProvider.get());
  }

  public static ParsingServiceManager_Factory create(Provider<Context> contextProvider) {
    return new ParsingServiceManager_Factory(contextProvider);
  }

  public static ParsingServiceManager newInstance(Context context) {
    return new ParsingServiceManager(context);
  }
}
