/*
 * Supplies VirtuosoAdManager instances to Dagger: get() reads the context and authority providers
 * on every call and passes them to the constructor, while newInstance takes the two values
 * directly.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VirtuosoAdManager_Factory implements Factory<VirtuosoAdManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  public VirtuosoAdManager_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
  }

  @Override
  public VirtuosoAdManager get() {
    // Each call constructs a new manager, so a single shared instance has to come from the
    // component caching this factory's result.
    return newInstance(contextProvider.get(), authorityProvider.get());
  }

  public static VirtuosoAdManager_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider) {
    return new VirtuosoAdManager_Factory(contextProvider, authorityProvider);
  }

  public static VirtuosoAdManager newInstance(Context context, String authority) {
    return new VirtuosoAdManager(context, authority);
  }
}
