/*
 * Factory for the event repository binding: get() reads a Context from contextProvider and calls
 * EventsModule.providesIEventRepository through the static helper, which throws
 * NullPointerException if the module returns null. The factory keeps no instance; caching comes
 * from the DoubleCheck wrapper the component applies, so there is one repository per component.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.repository.interfaces.IEventRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EventsModule_ProvidesIEventRepositoryFactory implements Factory<IEventRepository> {
  private final EventsModule module;

  private final Provider<Context> contextProvider;

  public EventsModule_ProvidesIEventRepositoryFactory(EventsModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IEventRepository get() {
    return providesIEventRepository(module, contextProvider.get());
  }

  public static EventsModule_ProvidesIEventRepositoryFactory create(EventsModule module,
      Provider<Context> contextProvider) {
    return new EventsModule_ProvidesIEventRepositoryFactory(module, contextProvider);
  }

  public static IEventRepository providesIEventRepository(EventsModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.providesIEventRepository(context));
  }
}
