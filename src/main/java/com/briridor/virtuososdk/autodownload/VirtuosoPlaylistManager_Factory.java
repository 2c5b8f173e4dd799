/*
 * A Dagger factory that holds one provider for each VirtuosoPlaylistManager constructor argument.
 * Each get call asks every provider for a value and builds a new instance through newInstance.
 * create is the static way to build the factory from the four providers.
 */
package com.briridor.virtuososdk.autodownload;

import android.content.Context;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VirtuosoPlaylistManager_Factory implements Factory<VirtuosoPlaylistManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IParsingServiceManager> parsingServiceManagerProvider;

  private final Provider<IVirtuosoClock> clockProvider;

  public VirtuosoPlaylistManager_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IParsingServiceManager> parsingServiceManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.parsingServiceManagerProvider = parsingServiceManagerProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public VirtuosoPlaylistManager get() {
    // Every call asks all four providers again, in constructor argument order, and returns a new
    // manager.
    return newInstance(contextProvider.get(), authorityProvider.get(), parsingServiceManagerProvider.get(), clockProvider.get());
  }

  public static VirtuosoPlaylistManager_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IParsingServiceManager> parsingServiceManagerProvider, Provider<IVirtuosoClock> clockProvider) {
    return new VirtuosoPlaylistManager_Factory(contextProvider, authorityProvider, parsingServiceManagerProvider, clockProvider);
  }

  /**
   * Passes the arguments straight to the constructor, which keeps only the context.
   */
  public static VirtuosoPlaylistManager newInstance(Context context, String authority, IParsingServiceManager parsingServiceManager, IVirtuosoClock clock) {
    return new VirtuosoPlaylistManager(context, authority, parsingServiceManager, clock);
  }
}
