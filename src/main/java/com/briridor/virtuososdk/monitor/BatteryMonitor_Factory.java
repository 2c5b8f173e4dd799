/*
 * Dagger factory for BatteryMonitor: get() asks the context provider on every call and hands the
 * context to newInstance, which calls the constructor directly, so each call yields a new monitor;
 * create() only stores the provider.
 */
package com.briridor.virtuososdk.monitor;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatteryMonitor_Factory implements Factory<BatteryMonitor> {
  private final Provider<Context> contextProvider;

  public BatteryMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BatteryMonitor get() {
    return newInstance(contextProvider.get());
  }

  public static BatteryMonitor_Factory create(Provider<Context> contextProvider) {
    return new BatteryMonitor_Factory(contextProvider);
  }

  public static BatteryMonitor newInstance(Context context) {
    return new BatteryMonitor(context);
  }
}
