/*
 * Supplies InternalAdsParserManager instances built from a Context provider, either through a
 * factory object or through the static newInstance.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InternalAdsParserManager_Factory implements Factory<InternalAdsParserManager> {
  private final Provider<Context> contextProvider;

  public InternalAdsParserManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  /**
   * Asks the provider for a Context on every call and builds a new manager from it; nothing is
   * cached here.
   */
  @Override
  public InternalAdsParserManager get() {
    return newInstance(contextProvider.get());
  }

  public static InternalAdsParserManager_Factory create(Provider<Context> contextProvider) {
    return new InternalAdsParserManager_Factory(contextProvider);
  }

  public static InternalAdsParserManager newInstance(Context context) {
    return new InternalAdsParserManager(context);
  }
}
