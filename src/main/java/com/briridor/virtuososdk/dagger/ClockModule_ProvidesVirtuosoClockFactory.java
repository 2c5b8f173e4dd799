/*
 * Supplies the virtuoso clock binding. get() reads a Context from contextProvider on every call
 * and passes it to ClockModule.providesVirtuosoClock through the static helper, while create()
 * only wraps the two inputs. Nothing is cached here; the component wraps this factory in
 * DoubleCheck, so one clock is shared.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ClockModule_ProvidesVirtuosoClockFactory implements Factory<IVirtuosoClock> {
  private final ClockModule clockModule;

  private final Provider<Context> contextProvider;

  public ClockModule_ProvidesVirtuosoClockFactory(ClockModule clockModule,
      Provider<Context> contextProvider) {
    this.clockModule = clockModule;
    this.contextProvider = contextProvider;
  }

  @Override
  public IVirtuosoClock get() {
    return providesVirtuosoClock(clockModule, contextProvider.get());
  }

  public static ClockModule_ProvidesVirtuosoClockFactory create(ClockModule clockModule,
      Provider<Context> contextProvider) {
    return new ClockModule_ProvidesVirtuosoClockFactory(clockModule, contextProvider);
  }

  public static IVirtuosoClock providesVirtuosoClock(ClockModule instance, Context appContext) {
    // If the module method returns null, checkNotNullFromProvides throws NullPointerException
    // instead of letting null reach the consumers.
    return Preconditions.checkNotNullFromProvides(instance.providesVirtuosoClock(appContext));
  }
}
