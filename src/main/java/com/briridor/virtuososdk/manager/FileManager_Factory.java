/*
 * Dagger factory for FileManager, holding one provider per constructor argument. Every call to get
 * asks each provider for a value and builds a new FileManager, so the factory itself keeps no
 * instance.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;
import com.briridor.common.repository.interfaces.IEventRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileManager_Factory implements Factory<FileManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<IEventRepository> eventRepositoryProvider;

  public FileManager_Factory(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IEventRepository> eventRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.eventRepositoryProvider = eventRepositoryProvider;
  }

  @Override
  public FileManager get() {
    // Providers are read in constructor order: context, authority, event repository.
    return newInstance(contextProvider.get(), authorityProvider.get(), eventRepositoryProvider.get());
  }

  /**
   * Only wraps the providers, so nothing is read from them until get is called.
   */
  public static FileManager_Factory create(Provider<Context> contextProvider, Provider<String> authorityProvider, Provider<IEventRepository> eventRepositoryProvider) {
    return new FileManager_Factory(contextProvider, authorityProvider, eventRepositoryProvider);
  }

  /**
   * Lets a caller build a FileManager directly from values it already has, bypassing the
   * providers.
   */
  public static FileManager newInstance(Context context, String authority, IEventRepository eventRepository) {
    return new FileManager(context, authority, eventRepository);
  }
}
