/*
 * Sets the clock field of a VirtuosoDIClockHelper. injectMembers asks the clock provider for a
 * value on each call and writes it directly into the field.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.common.internal.interfaces.IVirtuosoClock;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VirtuosoDIClockHelper_MembersInjector implements MembersInjector<VirtuosoDIClockHelper> {
  private final Provider<IVirtuosoClock> clockProvider;

  public VirtuosoDIClockHelper_MembersInjector(Provider<IVirtuosoClock> clockProvider) {
    this.clockProvider = clockProvider;
  }

  public static MembersInjector<VirtuosoDIClockHelper> create(Provider<IVirtuosoClock> clockProvider) {
    return new VirtuosoDIClockHelper_MembersInjector(clockProvider);
  }

  @Override
  public void injectMembers(VirtuosoDIClockHelper instance) {
    injectClock(instance, clockProvider.get());
  }

  /**
   * No null check: a null clock is stored as is and is returned later by getClock.
   */
  public static void injectClock(VirtuosoDIClockHelper instance, IVirtuosoClock clock) {
    instance.clock = clock;
  }
}
